package com.xk72.charles.config;

/**
 * DNS Settings: how the addresses of hosts are looked up.
 */
public class DNSConfiguration implements Configuration {

    private boolean preferIPv6;
    /**
     * The default of 30 also stays for a file that lacks this field, because the settings are made
     * through their constructors.
     */
    private int cacheSeconds = 30;

    public boolean isPreferIPv6() {
        return preferIPv6;
    }

    public void setPreferIPv6(boolean preferIPv6) {
        this.preferIPv6 = preferIPv6;
    }

    /**
     * How long a looked-up address is kept, in seconds; 0 keeps none.
     */
    public int getCacheSeconds() {
        return cacheSeconds;
    }

    public void setCacheSeconds(int cacheSeconds) {
        this.cacheSeconds = cacheSeconds;
    }
}
