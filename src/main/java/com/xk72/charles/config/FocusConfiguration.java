package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * Focus settings: the hosts the user focuses on.
 */
@XStreamAlias("focusConfiguration")
public class FocusConfiguration implements Configuration {

    private List<String> hosts = new ArrayList<>();

    /**
     * The live list. Changes to it go straight into the settings, since there is no setter.
     */
    public List<String> getHosts() {
        return hosts;
    }
}
