package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.FocusConfiguration;

/**
 * The focused hosts.
 */
public final class HSzB {

    private static final HSzB instance = new HSzB();

    private HSzB() {
    }

    public static HSzB UTsu() {
        return instance;
    }

    /**
     * The saved Focus settings.
     */
    public FocusConfiguration rgYA() {
        return CharlesContext.getInstance().getConfiguration().getToolConfiguration(FocusConfiguration.class);
    }
}
