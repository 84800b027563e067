package com.xk72.proxy;

import java.io.IOException;

/**
 * A connection from the proxy to a remote server, or to the proxy that relays to it.
 */
public abstract class RemoteConnection {

    /**
     * Whether the connection is open and can carry another request.
     */
    public abstract boolean isOpen();

    /**
     * Takes an open connection into use for the event.
     */
    public abstract void useFor(ProxyEvent event);

    /**
     * Connects for the event.
     */
    public abstract void connect(ProxyEvent event) throws IOException;

    /**
     * Whether the connection may be kept open after a response.
     */
    public abstract boolean isPersistent();

    /**
     * ConnectRemoteConnection writes its CONNECT to this output and reads the external proxy's
     * answer from the input below.
     */
    public abstract com.xk72.proxy.io.ThrottledOutputStream getOutput();

    public abstract com.xk72.proxy.io.HttpInputStream getInput();
}
