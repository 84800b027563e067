/*
 * Holds the breakpoints tool's settings: the enabled flag from its base class and a
 * LocationPatternConfiguration of locations, which starts empty. The class is stored under the
 * XStream alias breakpointsConfiguration. getUsedLocations returns the location patterns, for code
 * that asks which locations a tool uses.
 */
package com.xk72.charles.gui.tools.breakpoints;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.tools.spi.AbstractEnabledToolConfiguration;
import com.xk72.charles.tools.spi.lib.LocationUsingToolConfiguration;
import com.xk72.common.net.LocationPattern;

import java.util.Collection;

/**
 * The settings of the breakpoints tool: the locations whose requests it holds.
 */
@XStreamAlias("breakpointsConfiguration")
public class BreakpointsConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {

    private LocationPatternConfiguration locations = new LocationPatternConfiguration();

    public LocationPatternConfiguration getLocations() {
        return locations;
    }

    public void setLocations(LocationPatternConfiguration locations) {
        this.locations = locations;
    }

    @Override
    public Collection<? extends LocationPattern> getUsedLocations() {
        return locations.getLocationPatterns();
    }
}
