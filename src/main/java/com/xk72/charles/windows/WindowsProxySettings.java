/*
 * Mutable holder for one proxy configuration, a flags bitmask plus server and bypass strings,
 * built by WindowsProxyManager or returned by the native getters.
 */
package com.xk72.charles.windows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing Windows proxy settings
 */
public class WindowsProxySettings {
    private static final Logger logger = LoggerFactory.getLogger("com.xk72.charles.windows.WindowsProxySettings");
    /**
     * Single-bit values meant to be combined with |; WindowsProxyManager uses 1 | 2 = 3.
     */
    public static final int PROXY_TYPE_DIRECT = 0x00000001;
    public static final int PROXY_TYPE_PROXY = 0x00000002;

    private int flags;
    private String proxyServer;
    private String proxyBypass;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getProxyBypass() {
        return proxyBypass;
    }

    public void setProxyBypass(String proxyBypass) {
        this.proxyBypass = proxyBypass;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    /**
     * Logs the given text at info level; the object's own fields are not included.
     */
    public void log(String format) {
        logger.info(format);
    }
}
