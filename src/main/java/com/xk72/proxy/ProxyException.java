package com.xk72.proxy;

/**
 * A failure of the proxy to complete a transaction, with a message for the user.
 */
public class ProxyException extends Exception {

    /**
     * The message is meant for the user to read.
     */
    public ProxyException(String message) {
        super(message);
    }
}
