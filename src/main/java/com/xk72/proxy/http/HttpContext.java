package com.xk72.proxy.http;

/**
 * The HTTP context that a piece of a transaction belongs to.
 */
public class HttpContext {
}
