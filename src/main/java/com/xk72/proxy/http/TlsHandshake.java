package com.xk72.proxy.http;

import java.util.ArrayList;
import java.util.List;

/**
 * What one side offered or agreed in a TLS handshake: server name, ALPN protocols and the
 * session. All are null for a connection without TLS.
 */
public class TlsHandshake {

    private String serverName;
    private List<String> alpn;
    private Object session;
    /**
     * This is set for a tunnel found to carry something other than TLS. It differs from a
     * handshake where no fields were seen.
     */
    private boolean plain;

    public TlsHandshake() {
    }

    /**
     * A client's hello: the server name and the ALPN protocols it offered, each null if absent.
     */
    public TlsHandshake(String serverName, List<String> alpn) {
        // The list is kept as given, not copied.
        this.serverName = serverName;
        this.alpn = alpn;
    }

    public TlsHandshake(TlsHandshake other) {
        serverName = other.serverName;
        // The ALPN list is copied, so changing one handshake's list leaves the other's alone. The
        // session object is shared.
        alpn = other.alpn != null ? new ArrayList<>(other.alpn) : null;
        session = other.session;
        plain = other.plain;
    }

    /**
     * Whether the tunnel carries no TLS at all, so there is nothing to negotiate.
     */
    public boolean isPlain() {
        return plain;
    }

    public void setPlain(boolean plain) {
        this.plain = plain;
    }

    public void setSession(Object session) {
        this.session = session;
    }

    /**
     * The server name that the client asked for.
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * The ALPN protocols offered, in the client's order; the list may be changed.
     */
    public List<String> getAlpnProtocols() {
        return alpn;
    }

    /**
     * The TLS session, or null without TLS.
     */
    public Object getSession() {
        return session;
    }
}
