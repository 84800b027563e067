package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.common.net.DefaultLocationMatch;
import com.xk72.common.net.Location;
import com.xk72.proxy.ProxyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list of location patterns. In a pattern's protocol, host, port, path and query, "*" stands for
 * any text and "?" for any one character, in any case; a part left out matches anything.
 */
@XStreamAlias("locationPatterns")
public class LocationPatternConfiguration implements Configuration {

    private List<DefaultLocationMatch> locationPatterns;

    public LocationPatternConfiguration() {
        this(new ArrayList<>());
    }

    public LocationPatternConfiguration(List<DefaultLocationMatch> locationPatterns) {
        // The list given is kept as it is, so later changes to it show here.
        this.locationPatterns = locationPatterns;
    }

    public List<DefaultLocationMatch> getLocationPatterns() {
        return locationPatterns;
    }

    /**
     * Whether an enabled pattern matches the URL of the event.
     */
    public boolean matches(ProxyEvent event) {
        return matches(event, true);
    }

    /**
     * Whether an enabled pattern matches the protocol, host and port of the event, whatever its path.
     */
    public boolean matchesHost(ProxyEvent event) {
        return matches(event, false);
    }

    private boolean matches(ProxyEvent event, boolean withPath) {
        // The first enabled pattern that matches gives true. An empty list gives false.
        for (DefaultLocationMatch match : locationPatterns) {
            Location location = match.getLocation();
            if (match.isEnabled() && location != null && matches(location, event, withPath)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Location location, ProxyEvent event, boolean withPath) {
        String host = location.getHostAndPort();
        String port = null;
        // A port is split off only when the last ':' comes after the last ']'. So "[::1]" has no
        // port, "[::1]:8080" gives "8080", and "host:80" gives host "host" and port "80".
        if (host != null && host.lastIndexOf(':') > host.lastIndexOf(']')) {
            port = host.substring(host.lastIndexOf(':') + 1);
            host = host.substring(0, host.lastIndexOf(':'));
        }
        // An event whose port is -1 is compared by its default port, so a pattern's port also
        // matches URLs that name none.
        int eventPort = event.getPort() != -1 ? event.getPort() : event.getDefaultPort();
        return matches(location.getProtocol(), event.getProtocol()) && matches(host, event.getHost()) && matches(port, String.valueOf(eventPort))
                && (!withPath || matches(location.getPath(), event.getPath()) && matches(location.getQuery(), event.getQuery()));
    }

    private static boolean matches(String pattern, String value) {
        // A null or empty part matches every value, null included.
        if (pattern == null || pattern.isEmpty()) {
            return true;
        }
        StringBuilder regex = new StringBuilder();
        // The zero-width split keeps '*' and '?' as pieces of their own. For example, "a*b?c"
        // gives "a", "*", "b", "?", "c", and the other pieces are quoted literally.
        for (String literal : pattern.split("((?<=[*?])|(?=[*?]))")) {
            regex.append(literal.equals("*") ? ".*" : literal.equals("?") ? "." : Pattern.quote(literal));
        }
        // A null value is compared as "". The whole value must match, and the expression is
        // compiled on every call.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(value != null ? value : "").matches();
    }
}
