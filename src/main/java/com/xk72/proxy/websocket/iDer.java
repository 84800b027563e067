package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ssl.kECh;

import java.io.InputStream;

/**
 * Relays a WebSocket's frames from the remote to the client, counting them as the response.
 */
public class iDer extends kECh {

    public iDer(InputStream in, com.xk72.proxy.io.LKib out, com.xk72.proxy.DnjX.tQIC server, ProxyEvent event, com.xk72.charles.ssl.tQIC[] extensions) {
        super(in, out, server, event);
    }
}
