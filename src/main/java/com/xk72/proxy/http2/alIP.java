package com.xk72.proxy.http2;

/**
 * A remote connection that speaks HTTP/2. Only its type is used until HTTP/2 is written.
 */
public abstract class alIP extends com.xk72.proxy.OHpm {
}
