package com.xk72.proxy;

/**
 * The stages of a transaction, in the order they are reached.
 */
public enum ProxyEventStatus {
    CONNECTED, COMPLETE, EXCEPTION
}
