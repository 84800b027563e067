package com.xk72.charles.windows;

import java.util.List;

/**
 * Native access to Windows proxy settings
 */
public class WindowsProxySettingsImpl {

    /**
     * A null connection addresses the default settings. The manager also passes each name from
     * getWindowsConnections.
     */
    public static native boolean setWindowsProxy(String connection, WindowsProxySettings proxySettings);

    public static native WindowsProxySettings getWindowsProxy(String connection);

    public static native List<String> getWindowsConnections();
}
