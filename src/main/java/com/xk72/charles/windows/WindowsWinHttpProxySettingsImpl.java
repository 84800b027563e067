package com.xk72.charles.windows;

/**
 * Implementation of WinHTTP proxy settings
 */
public class WindowsWinHttpProxySettingsImpl {

    /**
     * One global setting with no connection argument. The manager snapshots it once under
     * "Charles.WinHttp".
     */
    public static native boolean setWindowsProxy(WindowsProxySettings proxySettings);

    public static native WindowsProxySettings getWindowsProxy();

}
