package com.xk72.proxy;

/**
 * The client is not allowed to use the proxy.
 */
public class ProxyDenyException extends ProxyException {

    /**
     * ProxyServer.checkAccess puts the refused client's address in the message.
     */
    public ProxyDenyException(String message) {
        super(message);
    }
}
