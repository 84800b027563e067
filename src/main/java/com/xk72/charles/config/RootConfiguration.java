package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's settings, kept in one XML file. Each part of the program adds its settings here.
 */
@XStreamAlias("configuration")
public class RootConfiguration implements com.xk72.proxy.HostResolver.Settings {

    private ProxyConfiguration proxyConfiguration = new ProxyConfiguration();
    private UserInterfaceConfiguration userInterfaceConfiguration = new UserInterfaceConfiguration();
    private StartupConfiguration startupConfiguration = new StartupConfiguration();
    /**
     * Keyed by class name rather than by Class. If a settings class is renamed, its saved settings
     * are no longer found, and a new instance with defaults is made.
     */
    private Map<String, Configuration> toolConfigurations = new HashMap<>();

    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }

    public UserInterfaceConfiguration getUserInterfaceConfiguration() {
        return userInterfaceConfiguration;
    }

    public StartupConfiguration getStartupConfiguration() {
        return startupConfiguration;
    }

    /**
     * Protobuf Viewer Settings.
     */
    public ProtobufConfiguration getProtobufConfiguration() {
        // Never null: made on first request.
        return getToolConfiguration(ProtobufConfiguration.class);
    }

    /**
     * External DNS Resolver Settings.
     */
    public ExternalDNSResolverConfiguration getExternalDNSResolverConfiguration() {
        return getToolConfiguration(ExternalDNSResolverConfiguration.class);
    }

    /**
     * DNS Settings.
     */
    @Override
    public boolean isPreferIPv6() {
        // The DNS settings are also made on first request, so this never throws for lack of them.
        return getToolConfiguration(DNSConfiguration.class).isPreferIPv6();
    }

    @Override
    public int getCacheSeconds() {
        return getToolConfiguration(DNSConfiguration.class).getCacheSeconds();
    }

    /**
     * The server of External DNS Resolver Settings while they are on and name one.
     */
    @Override
    public String getExternalResolver() {
        ExternalDNSResolverConfiguration external = getExternalDNSResolverConfiguration();
        // Null when the resolver is disabled, null or empty. For example, enabled with "" gives
        // null.
        return external.isEnabled() && external.getResolver() != null && !external.getResolver().isEmpty() ? external.getResolver() : null;
    }

    /**
     * The settings of a tool, by class; made with its constructor the first time they are asked for.
     */
    public synchronized <T extends Configuration> T getToolConfiguration(Class<T> type) {
        // Synchronized so that concurrent first requests for a type make one instance between
        // them.
        Configuration configuration = toolConfigurations.get(type.getName());
        if (configuration == null) {
            try {
                // Needs a no-argument constructor that can be called from here. If there is none,
                // or it throws, the result is an IllegalArgumentException.
                configuration = type.getDeclaredConstructor().newInstance();
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new IllegalArgumentException("Can't make the settings " + type.getName(), e);
            }
            toolConfigurations.put(type.getName(), configuration);
        }
        // A value of another class stored under the same name throws a ClassCastException here.
        return type.cast(configuration);
    }
}
