package com.xk72.proxy.DnjX;

/**
 * Handles the connections that the proxy server accepts.
 */
public abstract class iDer {

    protected final tQIC wHZk;

    protected iDer(tQIC server) {
        this.wHZk = server;
    }

    /**
     * Serves the client connection until it closes.
     */
    public abstract void wHZk(com.xk72.proxy.lPkz clientConn);
}
