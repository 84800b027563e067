package com.xk72.charles.config;

/**
 * Remote Control Settings: whether the program may be controlled through the proxy from a web
 * browser.
 */
public class RemoteControlConfiguration implements Configuration {

    /**
     * Off until set.
     */
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
