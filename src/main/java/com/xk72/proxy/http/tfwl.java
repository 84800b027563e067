package com.xk72.proxy.http;

import java.util.ArrayList;
import java.util.List;

/**
 * What one side offered or agreed in a TLS handshake: server name, ALPN protocols and the
 * session. All are null for a connection without TLS.
 */
public class tfwl {

    private String serverName;
    private List<String> alpn;
    private Object session;

    public tfwl() {
    }

    public tfwl(tfwl other) {
        serverName = other.serverName;
        alpn = other.alpn != null ? new ArrayList<>(other.alpn) : null;
        session = other.session;
    }

    /**
     * The server name that the client asked for.
     */
    public String fBXP() {
        return serverName;
    }

    /**
     * The ALPN protocols offered, in the client's order; the list may be changed.
     */
    public List<String> wHZk() {
        return alpn;
    }

    /**
     * The TLS session, or null without TLS.
     */
    public Object QkkA() {
        return session;
    }
}
