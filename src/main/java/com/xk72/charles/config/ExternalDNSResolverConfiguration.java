package com.xk72.charles.config;

/**
 * External DNS Resolver Settings: a DNS server that looks up hosts in place of the system's.
 */
public class ExternalDNSResolverConfiguration implements Configuration {

    private boolean enabled;
    /**
     * Used only while enabled and neither null nor empty. Otherwise the system's lookup applies;
     * see RootConfiguration.getExternalResolver.
     */
    private String resolver;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The address of the DNS server, with an optional port.
     */
    public String getResolver() {
        return resolver;
    }

    public void setResolver(String resolver) {
        this.resolver = resolver;
    }
}
