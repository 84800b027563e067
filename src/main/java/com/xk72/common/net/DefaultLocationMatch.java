/*
 * Pairs a Location with an enabled flag as one LocationPattern, stored by XStream under the
 * element name locationMatch. Equality and hashing both depend on the flag and the location.
 */
package com.xk72.common.net;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("locationMatch")
public class DefaultLocationMatch implements LocationPattern{
    /**
     * Defaults to true, so constructors that take no flag produce enabled matches.
     */
    private boolean enabled = true;
    private Location location;

    public DefaultLocationMatch() {
    }

    public DefaultLocationMatch(Location location) {
        this.location = location;
    }

    public DefaultLocationMatch(Location location, boolean enabled) {
        this.location = location;
        this.enabled = enabled;
    }

    @Deprecated
    public DefaultLocationMatch(String pattern) {
        this.setPattern(pattern);
    }

    @Deprecated
    public DefaultLocationMatch(String pattern, boolean enabled) {
        this.enabled = enabled;
        this.setPattern(pattern);
    }

    public DefaultLocationMatch(String host, String path) {
        this.location = new Location(host, path);
    }

    /**
     * Object.clone copies field references, so the copy shares the same Location; a
     * CloneNotSupportedException is rethrown unchecked as IllegalStateException.
     */
    public DefaultLocationMatch clone() {
        try {
            return (DefaultLocationMatch) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Deprecated
    public String getPattern() {
        return null;
    }

    @Deprecated
    public void setPattern(String pattern) {
        // A null pattern leaves the current location unchanged, which is null in a new instance.
        if (pattern != null)
            this.location = new Location(pattern);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (enabled ? 1231 : 1237);
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance never equals a DefaultLocationMatch.
        if (getClass() != obj.getClass())
            return false;
        DefaultLocationMatch other = (DefaultLocationMatch) obj;
        if (enabled != other.enabled)
            return false;
        if (location == null) {
            if (other.location != null)
                return false;
        } else if (!location.equals(other.location))
            return false;
        return true;
    }



}
