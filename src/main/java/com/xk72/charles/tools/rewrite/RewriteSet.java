package com.xk72.charles.tools.rewrite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.common.net.DefaultLocationMatch;
import com.xk72.proxy.ProxyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of rewrite rules that act on the locations of the set.
 */
@XStreamAlias("rewriteSet")
public class RewriteSet {

    private boolean active;
    private String name;
    /**
     * Starts empty rather than null, so matchLocation and matchHost work on a new set.
     */
    private LocationPatternConfiguration hosts = new LocationPatternConfiguration();
    /**
     * There is no setter: getRules hands out this list itself, and callers add and remove rules
     * through it.
     */
    private List<RewriteRule> rules = new ArrayList<>();

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocationPatternConfiguration getHosts() {
        return hosts;
    }

    public void setHosts(LocationPatternConfiguration hosts) {
        this.hosts = hosts;
    }

    public List<RewriteRule> getRules() {
        return rules;
    }

    /**
     * Whether the URL of the event is at one of the set's locations.
     */
    public boolean matchLocation(ProxyEvent event) {
        return hosts.matches(event);
    }

    /**
     * Whether the host of the event is one of the set's locations, whatever its path.
     */
    public boolean matchHost(ProxyEvent event) {
        return hosts.matchesHost(event);
    }

    /**
     * A copy that shares nothing with this set, for editing.
     */
    public RewriteSet deepClone() {
        // The locations and rules are cloned one by one, so edits to the copy leave this set's
        // patterns and rules as they were. The name is a String and is shared as it is.
        RewriteSet copy = new RewriteSet();
        copy.active = active;
        copy.name = name;
        List<DefaultLocationMatch> locations = new ArrayList<>();
        for (DefaultLocationMatch location : hosts.getLocationPatterns()) {
            locations.add(location.clone());
        }
        copy.hosts = new LocationPatternConfiguration(locations);
        for (RewriteRule rule : rules) {
            copy.rules.add(rule.clone());
        }
        return copy;
    }
}
