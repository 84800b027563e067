package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The user's settings, kept in one XML file. Each part of the program adds its settings here.
 */
@XStreamAlias("configuration")
public class Configuration {

    private ProxyConfiguration proxyConfiguration = new ProxyConfiguration();
    private UserInterfaceConfiguration userInterfaceConfiguration = new UserInterfaceConfiguration();
    private StartupConfiguration startupConfiguration = new StartupConfiguration();

    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }

    public UserInterfaceConfiguration getUserInterfaceConfiguration() {
        return userInterfaceConfiguration;
    }

    public StartupConfiguration getStartupConfiguration() {
        return startupConfiguration;
    }
}
