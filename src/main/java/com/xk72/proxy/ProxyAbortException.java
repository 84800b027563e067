package com.xk72.proxy;

/**
 * A transaction that was stopped on purpose, before it completed.
 */
public class ProxyAbortException extends ProxyException {

    /**
     * The message says why the transaction was stopped.
     */
    public ProxyAbortException(String message) {
        super(message);
    }
}
