package com.xk72.proxy.ssl;

import java.io.IOException;

import javax.net.ssl.SSLSocket;

/**
 * A client connection that the proxy serves over TLS, as the server it stands in for.
 */
public class SslClientConnection extends com.xk72.proxy.ClientConnection {

    public SslClientConnection(com.xk72.proxy.core.ProxyServer server, SSLSocket socket) throws IOException {
        super(server, socket);
    }

    @Override
    public String getAgreedProtocol() {
        // The socket gives null before the protocol is settled and "" when no ALPN was agreed;
        // both become null here.
        String protocol = ((SSLSocket) getSocket()).getApplicationProtocol();
        return protocol != null && !protocol.isEmpty() ? protocol : null;
    }
}
