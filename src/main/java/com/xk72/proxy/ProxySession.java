package com.xk72.proxy;

/**
 * The proxy side of a recording session.
 */
public class ProxySession {
}
