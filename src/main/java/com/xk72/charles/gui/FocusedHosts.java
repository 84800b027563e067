/*
 * Hands out the Focus settings through one shared instance, reading them on each call from the
 * tool configuration of the shared context instead of keeping a copy here.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.FocusConfiguration;

/**
 * The focused hosts.
 */
public final class FocusedHosts {

    private static final FocusedHosts instance = new FocusedHosts();

    private FocusedHosts() {
    }

    public static FocusedHosts getInstance() {
        return instance;
    }

    /**
     * The saved Focus settings.
     */
    public FocusConfiguration getFocusConfiguration() {
        return CharlesContext.getInstance().getConfiguration().getToolConfiguration(FocusConfiguration.class);
    }
}
