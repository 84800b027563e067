package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A plain connection to a remote server, or to the external proxy when one is set.
 */
public class PlainRemoteConnection extends com.xk72.proxy.RemoteConnection {

    protected final com.xk72.proxy.core.ProxyServerConfig config;
    private Socket socket;
    private String target;
    private boolean viaProxy;
    private boolean persistent = true;
    private com.xk72.proxy.io.HttpInputStream in;
    private com.xk72.proxy.io.ThrottledOutputStream out;

    public PlainRemoteConnection(com.xk72.proxy.core.ProxyServerConfig config) {
        this.config = config;
    }

    /**
     * The host and port that the connection serves, as "host:port".
     */
    public String getTarget() {
        return target;
    }

    /**
     * Whether requests go to an external proxy, which needs the whole URL in the request line.
     */
    public boolean isViaProxy() {
        return viaProxy;
    }

    @Override
    public void connect(ProxyEvent event) throws IOException {
        // A port of -1 means the URL gave none. For example, an http URL without a port gives 80.
        int port = event.getPort() != -1 ? event.getPort() : event.getDefaultPort();
        // The target stays the origin host and port even through the external proxy, so
        // isForOtherTarget compares origins.
        target = event.getHost() + ":" + port;
        // Any external proxy host routes the request through it, and the port then comes from the
        // config too.
        viaProxy = config.getExternalProxyHost() != null;
        open(event, viaProxy ? config.getExternalProxyHost() : event.getHost(), viaProxy ? config.getExternalProxyPort() : port);
    }

    /**
     * Looks up the host and connects, recording how long each took.
     */
    protected void open(ProxyEvent event, String host, int port) throws IOException {
        long start = System.currentTimeMillis();
        InetAddress address = config.getHostResolver().resolve(host);
        long resolved = System.currentTimeMillis();
        // Durations are whole milliseconds. Connect time is counted from after the lookup, so the
        // two durations don't overlap.
        event.setDnsDuration((int) (resolved - start));
        event.setRemoteAddress(address);
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(address, port));
        event.setConnectDuration((int) (System.currentTimeMillis() - resolved));
        // The socket is wrapped before useFor, because useFor reads the socket's port and address.
        wrap(socket);
        useFor(event);
    }

    /**
     * Carries on over the socket, which may wrap the one before.
     */
    protected void wrap(Socket socket) throws IOException {
        // The earlier streams are replaced, not closed, because the new socket may be layered on
        // the old one.
        this.socket = socket;
        in = new com.xk72.proxy.io.HttpInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new com.xk72.proxy.io.ThrottledOutputStream(new BufferedOutputStream(socket.getOutputStream()), config);
    }

    @Override
    public void useFor(ProxyEvent event) {
        event.setActualPort(socket.getPort());
        event.setRemoteAddress(socket.getInetAddress());
        event.setStatus(ProxyEventStatus.CONNECTED);
    }

    @Override
    public boolean isOpen() {
        // A connection that isn't persistent reports closed, so it is not taken for another
        // request.
        return socket != null && !socket.isClosed() && persistent;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    /**
     * The remote will close the connection after this response.
     */
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * Whether the connection serves another host and port than the event's, so it can't carry
     * the event's request.
     */
    public boolean isForOtherTarget(ProxyEvent event) {
        // This defaults the port the same way connect does, so the two "host:port" strings compare
        // equal.
        int port = event.getPort() != -1 ? event.getPort() : event.getDefaultPort();
        return !(event.getHost() + ":" + port).equals(getTarget());
    }

    /**
     * Turns the connection to the event's target: closes it and connects again.
     */
    public void reconnect(ProxyEvent event) throws IOException {
        // The persistent flag is left as it was.
        disconnect();
        connect(event);
    }

    public Socket getSocket() {
        return socket;
    }

    @Override
    public com.xk72.proxy.io.ThrottledOutputStream getOutput() {
        return out;
    }

    @Override
    public com.xk72.proxy.io.HttpInputStream getInput() {
        return in;
    }

    /**
     * Closes the connection.
     */
    public void disconnect() throws IOException {
        // Before any connect there is no socket, and there is nothing to close.
        if (socket != null) {
            socket.close();
        }
    }
}
