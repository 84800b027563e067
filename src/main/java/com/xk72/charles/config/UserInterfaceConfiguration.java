package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the windows: numbers kept by key, such as where a split pane's divider was left.
 */
@XStreamAlias("userInterfaceConfiguration")
public class UserInterfaceConfiguration {

    private Map<String, Integer> intProperties = new HashMap<>();

    /**
     * The number kept under the key, or the default when none is.
     */
    public int getIntProperty(String key, int defaultValue) {
        Integer value = intProperties.get(key);
        return value != null ? value : defaultValue;
    }

    public void setIntProperty(String key, int value) {
        intProperties.put(key, value);
    }
}
