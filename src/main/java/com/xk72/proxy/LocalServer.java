package com.xk72.proxy;

/**
 * Answers requests through the proxy itself, in place of the remote server.
 */
public interface LocalServer {

    /**
     * Whether the plain HTTP request is answered here, so that nothing is looked up or forwarded.
     */
    boolean serves(ProxyEvent event);

    /**
     * The whole response to the request, its header included.
     */
    byte[] answer(ProxyEvent event);
}
