package com.xk72.proxy;

/**
 * The stages of a transaction, in the order they are reached.
 */
public enum ProxyEventStatus {
    REQUEST, CONNECTED, COMPLETE, EXCEPTION;

    /**
     * Compares by declaration order, so the constants must stay in stage order.
     */
    public boolean before(ProxyEventStatus other) {
        return ordinal() < other.ordinal();
    }
}
