package com.xk72.proxy.core;

/**
 * Handles the connections that the proxy server accepts.
 */
public abstract class ProxyHandler {

    protected final ProxyServer wHZk;

    protected ProxyHandler(ProxyServer server) {
        this.wHZk = server;
    }

    /**
     * Serves the client connection until it closes.
     */
    public abstract void wHZk(com.xk72.proxy.ClientConnection clientConn);
}
