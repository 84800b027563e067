package com.xk72.proxy.http2;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.XOsm;

/**
 * Relays an HTTP/2 connection that a client agreed by ALPN. Clients can agree HTTP/2 only over
 * SSL proxying, which is not written yet, so this is never reached.
 */
public class Http2ProxyHandler {

    public Http2ProxyHandler(com.xk72.proxy.DnjX.tQIC server, XOsm handler, ProxyEvent event, Connection connection,
            com.xk72.proxy.lPkz client, ConnectRemoteConnection remote) {
    }

    public void wHZk() {
        throw new UnsupportedOperationException("HTTP/2 is not supported yet");
    }
}
