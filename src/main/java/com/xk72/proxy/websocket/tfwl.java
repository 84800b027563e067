package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ssl.OeIp;

import java.io.OutputStream;

/**
 * Relays a WebSocket's frames from the client to the remote, counting them as the request.
 */
public class tfwl extends OeIp {

    public tfwl(com.xk72.proxy.io.tQIC in, OutputStream out, com.xk72.proxy.DnjX.tQIC server, ProxyEvent event, com.xk72.charles.ssl.tQIC[] extensions) {
        super(in, out, server, event);
    }
}
