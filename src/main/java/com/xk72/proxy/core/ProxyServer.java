package com.xk72.proxy.core;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.http.HttpProxyHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The proxy server: it accepts clients on the configured port, hands each to the HTTP handler on
 * a thread of its own, and tells its listeners what happens to each transaction.
 */
public class ProxyServer {

    private static final Logger LOG = LoggerFactory.getLogger("com.xk72.proxy.ProxyServer");

    private final ProxyServerConfig config;
    private final HttpProxyHandler handler;
    /**
     * Copy-on-write: fire iterates a snapshot. A listener added during a fire is not called for
     * that event, and no ConcurrentModificationException occurs.
     */
    private final List<ProxyListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Client threads add and remove connections while stop may be iterating, so the set must be
     * concurrent.
     */
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    private volatile com.xk72.proxy.LocalServer localServer;

    public ProxyServer(ProxyServerConfig config) {
        this(config, null);
    }

    /**
     * @param sslManager the certificates of SSL proxying; null for none
     */
    public ProxyServer(ProxyServerConfig config, com.xk72.charles.ssl.SSLManager sslManager) {
        this.config = config;
        // The handler is chosen once, here. Whether SSL certificates are available cannot change
        // for this server afterwards.
        this.handler = sslManager != null ? new com.xk72.proxy.ssl.SslProxyHandler(this, null, sslManager) : new HttpProxyHandler(this, null);
    }

    public ProxyServerConfig getConfig() {
        return config;
    }

    public synchronized void start() throws IOException {
        // Port 0 binds a free port; getLocalPort reports the one actually bound.
        serverSocket = new ServerSocket(config.getPort());
        Thread acceptor = new Thread(this::accept, "Proxy server on port " + serverSocket.getLocalPort());
        // Daemon threads let the JVM exit even when stop is never called.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Stops accepting clients and closes the connections in progress.
     */
    public synchronized void stop() throws IOException {
        // Closing the socket first makes the accept loop end. Connections are closed only after
        // that, so no new client slips in after the loop below.
        serverSocket.close();
        for (Connection connection : connections) {
            connection.close();
        }
    }

    private void accept() {
        // The loop watches the socket it started with, even if start runs again and replaces the
        // field.
        ServerSocket server = serverSocket;
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                // Each client gets a thread of its own; there is no pool or limit.
                Thread worker = new Thread(() -> serve(socket), "Proxy client " + socket.getRemoteSocketAddress());
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // After stop, accept throws because the socket closed. That is expected, so
                // nothing is logged.
                if (!server.isClosed()) {
                    LOG.warn("Failed to accept a client", e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            handler.serveClient(new com.xk72.proxy.ClientConnection(this, socket));
        } catch (IOException e) {
            // Only the ClientConnection constructor can throw IOException here, because
            // serveClient declares none.
            LOG.debug("Failed to set up client connection", e);
        }
    }

    /**
     * Answers the plain HTTP requests that it serves in place of their servers; null for none.
     */
    public void setLocalServer(com.xk72.proxy.LocalServer localServer) {
        this.localServer = localServer;
    }

    public com.xk72.proxy.LocalServer getLocalServer() {
        return localServer;
    }

    public void addProxyListener(ProxyListener listener) {
        listeners.add(listener);
    }

    private void fire(Consumer<ProxyListener> call) {
        for (ProxyListener listener : listeners) {
            try {
                // One failing listener does not keep the rest from hearing of the event. Errors
                // are not caught.
                call.accept(listener);
            } catch (RuntimeException e) {
                LOG.warn("Proxy listener failed", e);
            }
        }
    }

    /** Registers a client connection. */
    public void addConnection(Connection connection) {
        connections.add(connection);
    }

    /** Unregisters a client connection. */
    public void removeConnection(Connection connection) {
        connections.remove(connection);
    }

    /** The request header has arrived. */
    public void fireRequestStarted(ProxyEvent event) {
        fire(l -> l.requestStarted(event));
    }

    /** The host and port of the request are known. */
    public void fireReceivedRequestAddress(ProxyEvent event) {
        fire(l -> l.receivedRequestAddress(event));
    }

    /** The URL of the request is known, and then its header is ready to go to the remote. */
    public void fireReceivedRequestURL(ProxyEvent event) {
        // Every listener sees the URL before any listener sees the header.
        fire(l -> l.receivedRequestURL(event));
        fire(l -> l.receivedRequestHeader(event));
    }

    /** Access control: throws if the client may not use the proxy. */
    public void checkAccess(ProxyEvent event) throws ProxyDenyException {
        InetAddress client = event.getClientAddress();
        // A null client address is allowed. An address that fails the check throws before anything
        // is forwarded.
        if (client != null && !config.isAllowed(client)) {
            throw new ProxyDenyException("Access denied to " + client.getHostAddress() + " by the access control settings");
        }
    }

    /** The request has arrived; over HTTP/1 it is sent after the listeners have seen it. */
    public void fireReceivedRequest(ProxyEvent event) {
        fire(l -> l.receivedRequest(event));
    }

    /** The response header has arrived. */
    public void fireReceivedResponseHeader(ProxyEvent event) {
        fire(l -> l.receivedResponseHeader(event));
    }

    /** The response has arrived. */
    public void fireReceivedResponse(ProxyEvent event) {
        fire(l -> l.receivedResponse(event));
    }

    /** The transaction is complete. */
    public void fireRequestComplete(ProxyEvent event) {
        // Status only moves forward: an event already at EXCEPTION stays there. It is set before
        // listeners run, so they see it.
        if (event.getStatus().before(ProxyEventStatus.COMPLETE)) {
            event.setStatus(ProxyEventStatus.COMPLETE);
        }
        fire(l -> l.requestComplete(event));
    }

    /** A WebSocket is open. */
    public void fireWebSocketOpened(ProxyEvent event) {
        fire(l -> l.webSocketOpened(event));
    }

    /** The event is dropped. */
    public void fireRequestDiscarded(ProxyEvent event) {
        fire(l -> l.requestDiscarded(event));
    }

    /** The transaction failed, and is dropped. */
    public void fireRequestFailedAndDiscarded(ProxyEvent event) {
        // Failed comes before discarded, matching the order in ProxyListener.
        fireRequestFailed(event);
        fireRequestDiscarded(event);
    }

    /** The transaction failed. */
    public void fireRequestFailed(ProxyEvent event) {
        // An event that already failed keeps EXCEPTION; the status never moves back.
        if (event.getStatus().before(ProxyEventStatus.EXCEPTION)) {
            event.setStatus(ProxyEventStatus.EXCEPTION);
        }
        fire(l -> l.requestFailed(event));
    }

    /** Requests name only a path, as to a web server. */
    public boolean isWebServer() {
        return config.isWebServer();
    }

    /** Transparent proxying: requests may name only a path. */
    public boolean isTransparent() {
        return config.isTransparent();
    }

    /** HTTP/2 may be used. */
    public boolean isHttp2() {
        return config.isHttp2();
    }

    /** Whether traffic to the host goes through the external proxy. */
    public boolean usesExternalProxy(String host, InetAddress address, String protocol) {
        // The host, address and protocol are not consulted: with an external proxy set, all
        // traffic goes through it.
        return config.getExternalProxyHost() != null;
    }
}
