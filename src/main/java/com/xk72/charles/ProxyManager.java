package com.xk72.charles;

import com.xk72.proxy.core.ProxyServer;
import com.xk72.proxy.ProxyListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;

/**
 * Runs the proxy server for the program, and holds the switches that act on it.
 */
public class ProxyManager {

    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private final ProxyServer server;

    /**
     * The server is made here, but it doesn't listen until start().
     */
    public ProxyManager(com.xk72.proxy.core.ProxyServerConfig config, com.xk72.charles.ssl.SSLManager sslManager) {
        this.server = new ProxyServer(config, sslManager);
    }

    public void start() throws IOException {
        server.start();
    }

    public void stop() throws IOException {
        server.stop();
    }

    public ProxyServer getServer() {
        return server;
    }

    /**
     * Tells the listener of every transaction through the proxy.
     */
    public void addProxyListener(ProxyListener listener) {
        server.addProxyListener(listener);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(property, listener);
    }

    /**
     * Whether throttling is on.
     */
    public boolean isThrottling() {
        return server.getConfig().isThrottling();
    }

    /**
     * Turns throttling on or off; the property "throttling" tells of the change.
     */
    public void setThrottling(boolean throttling) {
        // The old value is read before the change. PropertyChangeSupport fires nothing when the
        // old and new values are equal.
        boolean old = isThrottling();
        server.getConfig().setThrottling(throttling);
        changes.firePropertyChange("throttling", old, throttling);
    }
}
