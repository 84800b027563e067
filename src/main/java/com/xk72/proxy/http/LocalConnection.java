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
public class LocalConnection extends com.xk72.proxy.OHpm {

    private final LocalServer server;
    private final com.xk72.proxy.io.LKib out;
    private ProxyEvent event;
    private com.xk72.proxy.io.tQIC in;

    public LocalConnection(LocalServer server, com.xk72.proxy.DnjX.tfwl config) {
        this.server = server;
        this.out = new com.xk72.proxy.io.LKib(OutputStream.nullOutputStream(), config);
    }

    @Override
    public boolean sZNF() {
        return false;
    }

    @Override
    public void zINA(ProxyEvent event) {
    }

    @Override
    public void a_(ProxyEvent event) {
        this.event = event;
        event.setStatus(ProxyEventStatus.CONNECTED);
    }

    @Override
    public boolean e_() {
        return false;
    }

    @Override
    public com.xk72.proxy.io.LKib fBXP() {
        return out;
    }

    @Override
    public synchronized com.xk72.proxy.io.tQIC XsLc() {
        if (in == null) {
            in = new com.xk72.proxy.io.tQIC(new ByteArrayInputStream(server.answer(event)));
        }
        return in;
    }
}
