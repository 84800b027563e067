package com.xk72.proxy;

import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.PlainRemoteConnection;
import com.xk72.proxy.ssl.SslRemoteConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A client's connection to the proxy, and the remote connections that serve its requests.
 */
public class Connection {

    /**
     * The way that clients reach the handler.
     */
    public enum Route {
    }

    public enum Type {
        HTTP_1, HTTP_2, HTTPS, WEBSOCKET, PROXIED, OPAQUE_TLS, OPAQUE
    }

    private final com.xk72.proxy.core.ProxyServer server;
    private final ClientConnection client;
    private final RemoteConnection proxied;
    private final List<PlainRemoteConnection> remotes = new ArrayList<>();
    private ConnectRemoteConnection tunnel;
    /**
     * volatile, because it is set by the thread stopping the proxy and read by the connection's
     * own threads.
     */
    private volatile boolean closing;
    private Type type;
    private String protocolVersion;

    public Connection(com.xk72.proxy.core.ProxyServer server, Connection parent, ClientConnection client, Route route, RemoteConnection proxied) {
        this.server = server;
        this.client = client;
        this.proxied = proxied;
    }

    /**
     * Whether the proxy has asked the connection to close.
     */
    public boolean isClosingRequested(boolean reading) {
        return closing;
    }

    /**
     * The read of a request has ended.
     */
    public void readEnded() {
    }

    public boolean isClosingRequested() {
        return closing;
    }

    public ClientConnection getClient() {
        return client;
    }

    public void setConnectionType(Type type) {
        this.type = type;
    }

    public void setHttpVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * The remote connection for the event: an open one to the same place, or a new one. Once the
     * client has sent CONNECT, every request goes to the CONNECT's destination. A plain request
     * that the local server serves is answered by it.
     */
    public synchronized RemoteConnection getRemoteConnection(ProxyEvent event) throws IOException {
        // A connection made with a proxied remote always uses that remote.
        if (proxied != null) {
            return proxied;
        }
        // Once tunnel is set, every later request from this client goes to the tunnel, whatever
        // its method.
        boolean connect = "CONNECT".equals(event.getMethod()) || tunnel != null;
        LocalServer local = server.getLocalServer();
        // The local server is asked only about plain requests. Tunnel traffic is never served
        // locally.
        if (!connect && local != null && local.serves(event)) {
            // A new one for each request, and it is not kept in remotes.
            return new com.xk72.proxy.http.LocalConnection(local, server.getConfig());
        }
        // A missing port (-1) is replaced by the event's default port, so requests with and
        // without an explicit default port share a remote.
        String target = event.getHost() + ":" + (event.getPort() != -1 ? event.getPort() : event.getDefaultPort());
        // Iterates a copy, because closed remotes are removed along the way.
        for (PlainRemoteConnection remote : new ArrayList<>(remotes)) {
            if (!remote.isOpen()) {
                remotes.remove(remote);
                remote.disconnect();
            } else if (connect ? remote == tunnel : !(remote instanceof ConnectRemoteConnection) && target.equals(remote.getTarget())) {
                return remote;
            }
        }
        PlainRemoteConnection remote;
        if (connect) {
            // with SSL proxying on, the remote side of a tunnel can speak TLS for the proxy
            remote = server.getConfig().isDecryptSSL() ? new SslRemoteConnection(server.getConfig()) : new ConnectRemoteConnection(server.getConfig());
        } else {
            remote = new PlainRemoteConnection(server.getConfig());
        }
        if (connect) {
            tunnel = (ConnectRemoteConnection) remote;
        }
        remotes.add(remote);
        return remote;
    }

    /**
     * Closes the remote connections.
     */
    public synchronized void closeRemoteConnections() throws IOException {
        for (PlainRemoteConnection remote : remotes) {
            remote.disconnect();
        }
        remotes.clear();
    }

    /**
     * The client connection has ended.
     */
    public void clientClosed() {
        try {
            closeRemoteConnections();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /**
     * Asks the connection to close, as the proxy stops.
     */
    public void close() throws IOException {
        // Set before disconnecting, so a reader that fails on the closed socket can tell the close
        // was asked for.
        closing = true;
        client.disconnect();
    }
}
