package com.xk72.proxy.http;

import com.xk72.proxy.LocalServer;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

/**
 * The remote side of a request that the proxy answers itself: the request goes nowhere, and the
 * response is the local server's answer, made once the request has been sent.
 */
public class LocalConnection extends com.xk72.proxy.RemoteConnection {

    private final LocalServer server;
    private final com.xk72.proxy.io.ThrottledOutputStream out;
    private ProxyEvent event;
    private com.xk72.proxy.io.HttpInputStream in;

    public LocalConnection(LocalServer server, com.xk72.proxy.core.ProxyServerConfig config) {
        this.server = server;
        // The request is written into a null stream, so it goes nowhere, but it still passes
        // through the configured throttling.
        this.out = new com.xk72.proxy.io.ThrottledOutputStream(OutputStream.nullOutputStream(), config);
    }

    @Override
    public boolean isOpen() {
        // This connection never reports open, so it is never reused for a later request.
        return false;
    }

    /**
     * Nothing is marked here; connect sets the status.
     */
    @Override
    public void useFor(ProxyEvent event) {
    }

    @Override
    public void connect(ProxyEvent event) {
        this.event = event;
        event.setStatus(ProxyEventStatus.CONNECTED);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public com.xk72.proxy.io.ThrottledOutputStream getOutput() {
        return out;
    }

    @Override
    public synchronized com.xk72.proxy.io.HttpInputStream getInput() {
        // The answer is made once, on the first call. It needs connect to have stored the event
        // first. The lock makes every caller get the same stream.
        if (in == null) {
            in = new com.xk72.proxy.io.HttpInputStream(new ByteArrayInputStream(server.answer(event)));
        }
        return in;
    }
}
