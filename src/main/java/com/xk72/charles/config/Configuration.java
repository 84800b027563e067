package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The user's settings, kept in one XML file. Each part of the program adds its settings here.
 */
@XStreamAlias("configuration")
public class Configuration {

    private ProxyConfiguration proxyConfiguration = new ProxyConfiguration();

    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }
}
