package com.xk72.proxy;

import java.io.IOException;

/**
 * A connection from the proxy to a remote server, or to the proxy that relays to it.
 */
public abstract class RemoteConnection {

    /**
     * Whether the connection is open and can carry another request.
     */
    public abstract boolean sZNF();

    /**
     * Takes an open connection into use for the event.
     */
    public abstract void zINA(ProxyEvent event);

    /**
     * Connects for the event.
     */
    public abstract void a_(ProxyEvent event) throws IOException;

    /**
     * Whether the connection may be kept open after a response.
     */
    public abstract boolean e_();

    public abstract com.xk72.proxy.io.ThrottledOutputStream fBXP();

    public abstract com.xk72.proxy.io.HttpInputStream XsLc();
}
