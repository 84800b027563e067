package com.xk72.proxy.http2;

/**
 * A remote connection that carries its requests as HTTP/2 streams. Requests relayed through one
 * count as secure, as HTTP/2 is agreed only over TLS.
 */
public abstract class Http2RemoteConnection extends com.xk72.proxy.RemoteConnection {
}
