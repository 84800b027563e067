package com.xk72.proxy.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of the proxy server: where it listens, who may use it, what it relays through,
 * and how throttling slows it.
 */
public class ProxyServerConfig {

    private final transient PropertyChangeSupport changes = new PropertyChangeSupport(this);
    /**
     * 8888 unless set; 0 binds a free port.
     */
    private int port = 8888;
    private boolean decryptSSL;
    private boolean transparent;
    private boolean webServer;
    private boolean http2 = true;
    private String externalProxyHost;
    private int externalProxyPort = 8080;
    /** Client addresses allowed to use the proxy: an address, or an address and a prefix length such as "10.0.0.0/8". */
    private List<String> accessControl = new ArrayList<>(List.of("127.0.0.0/8", "::1"));
    /**
     * Throttling is not saved with the settings, and it is read across threads.
     */
    private transient volatile boolean throttling;
    private int throttleBandwidth = 64;
    private int throttleLatency = 100;
    private final transient com.xk72.proxy.HostResolver hostResolver = new com.xk72.proxy.HostResolver();

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Whether the proxy looks inside the TLS of CONNECT tunnels; the property "decryptSSL" tells
     * of a change.
     */
    public boolean isDecryptSSL() {
        return decryptSSL;
    }

    public void setDecryptSSL(boolean decryptSSL) {
        boolean old = this.decryptSSL;
        this.decryptSSL = decryptSSL;
        // PropertyChangeSupport fires only when the old and new values differ.
        changes.firePropertyChange("decryptSSL", old, decryptSSL);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(property, listener);
    }

    /**
     * Requests may name only a path, the host coming from the Host header.
     */
    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    /**
     * Clients talk to the proxy as to the web server itself.
     */
    public boolean isWebServer() {
        return webServer;
    }

    public boolean isHttp2() {
        return http2;
    }

    public void setHttp2(boolean http2) {
        this.http2 = http2;
    }

    public String getExternalProxyHost() {
        return externalProxyHost;
    }

    /**
     * Sends all traffic through another proxy; a null host sends it straight to the servers.
     */
    public void setExternalProxy(String host, int port) {
        this.externalProxyHost = host;
        this.externalProxyPort = port;
    }

    public int getExternalProxyPort() {
        return externalProxyPort;
    }

    /**
     * Looks up the hosts that the proxy connects to.
     */
    public com.xk72.proxy.HostResolver getHostResolver() {
        return hostResolver;
    }

    public List<String> getAccessControl() {
        // The live list: changes apply from the next isAllowed call.
        return accessControl;
    }

    public boolean isAllowed(InetAddress address) {
        // 4 bytes for IPv4, 16 for IPv6. An entry of the other length never matches, so "::1" does
        // not allow an IPv4 loopback client.
        byte[] bytes = address.getAddress();
        for (String entry : accessControl) {
            int slash = entry.indexOf('/');
            try {
                // An entry may be a host name; getByName then looks it up on every check.
                byte[] allowed = InetAddress.getByName(slash >= 0 ? entry.substring(0, slash) : entry).getAddress();
                int bits = slash >= 0 ? Integer.parseInt(entry.substring(slash + 1)) : allowed.length * 8;
                if (allowed.length == bytes.length && samePrefix(allowed, bytes, bits)) {
                    return true;
                }
            } catch (Exception e) {
                // an entry that can't be read allows nobody
            }
        }
        return false;
    }

    private static boolean samePrefix(byte[] a, byte[] b, int bits) {
        for (int i = 0; i < bits; i++) {
            // Bits count from the top of each byte: bit 9 is byte 1, mask 0x80 >> 1 = 0x40.
            int mask = 0x80 >> (i % 8);
            if ((a[i / 8] & mask) != (b[i / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    public boolean isThrottling() {
        return throttling;
    }

    public void setThrottling(boolean throttling) {
        this.throttling = throttling;
    }

    /**
     * Kilobytes a second when throttling.
     */
    public int getThrottleBandwidth() {
        return throttleBandwidth;
    }

    public void setThrottleBandwidth(int throttleBandwidth) {
        this.throttleBandwidth = throttleBandwidth;
    }

    /**
     * Milliseconds added before each response when throttling.
     */
    public int getThrottleLatency() {
        return throttleLatency;
    }

    public void setThrottleLatency(int throttleLatency) {
        this.throttleLatency = throttleLatency;
    }
}
