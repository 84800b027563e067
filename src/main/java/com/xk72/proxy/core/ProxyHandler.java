package com.xk72.proxy.core;

/**
 * Handles the connections that the proxy server accepts.
 */
public abstract class ProxyHandler {

    /**
     * The server that made this handler; ProxyServer passes itself in.
     */
    protected final ProxyServer owningServer;

    protected ProxyHandler(ProxyServer server) {
        this.owningServer = server;
    }

    /**
     * Serves the client connection until it closes.
     */
    public abstract void serveClient(com.xk72.proxy.ClientConnection clientConn);
}
