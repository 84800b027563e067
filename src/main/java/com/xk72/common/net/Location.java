package com.xk72.common.net;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Objects;

/**
 * The parts of a URL, or of a URL pattern: protocol, host, port, path and query. A part that is
 * null is not given.
 */
@XStreamAlias("location")
public class Location {

    private String protocol;
    private String host;
    private String port;
    private String path;
    private String query;

    /**
     * For reading from settings files, which are read through constructors: every part left out.
     */
    private Location() {
    }

    /**
     * The host may carry a port, as "host:8080".
     */
    public Location(String host, String path) {
        setHostAndPort(host);
        this.path = path;
    }

    /**
     * Parses "protocol://host:port/path?query", where every part may be left out.
     */
    public Location(String pattern) {
        String rest = pattern;
        int i = rest.indexOf("://");
        if (i >= 0) {
            protocol = rest.substring(0, i);
            rest = rest.substring(i + 3);
        }
        i = rest.indexOf('?');
        if (i >= 0) {
            query = rest.substring(i + 1);
            rest = rest.substring(0, i);
        }
        i = rest.indexOf('/');
        if (i >= 0) {
            // The path keeps its leading "/".
            path = rest.substring(i);
            rest = rest.substring(0, i);
        }
        setHostAndPort(rest);
    }

    private void setHostAndPort(String hostAndPort) {
        if (hostAndPort == null || hostAndPort.isEmpty()) {
            return;
        }
        // a colon after the closing bracket of an IPv6 address, or the only colon, starts the port
        int i = hostAndPort.lastIndexOf(':');
        // "host:80" gives port 80. "[::1]:8080" gives host "[::1]" and port 8080. "[::1]" and
        // "::1" have no port and stay whole.
        if (i >= 0 && hostAndPort.indexOf(']') < i && (hostAndPort.startsWith("[") || hostAndPort.indexOf(':') == i)) {
            port = hostAndPort.substring(i + 1);
            hostAndPort = hostAndPort.substring(0, i);
        }
        host = hostAndPort;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    public String getHostAndPort() {
        if (host == null) {
            // A port without a host gives ":port".
            return port != null ? ":" + port : null;
        }
        return port != null ? host + ":" + port : host;
    }

    @Override
    public int hashCode() {
        // All five parts count, compared case sensitively, so "Host" and "host" differ.
        return Objects.hash(protocol, host, port, path, query);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Location)) {
            return false;
        }
        Location other = (Location) obj;
        return Objects.equals(protocol, other.protocol) && Objects.equals(host, other.host) && Objects.equals(port, other.port)
                && Objects.equals(path, other.path) && Objects.equals(query, other.query);
    }

    @Override
    public String toString() {
        return (protocol != null ? protocol + "://" : "") + (getHostAndPort() != null ? getHostAndPort() : "")
                + (path != null ? path : "") + (query != null ? "?" + query : "");
    }
}
