/*
 * Points the system proxy settings at local ports and later writes the earlier settings back,
 * through the native calls in WindowsProxySettingsImpl and WindowsWinHttpProxySettingsImpl.
 * enableProxy records each connection's current settings in a static map before overwriting them,
 * and disableProxy writes those records back and empties the map. The enabled flag gates
 * disableProxy, so a disable with no successful enable before it does nothing. Both operations do
 * nothing unless WindowsManager reports the charles library loaded, and both fire a proxyEnabled
 * property change on success.
 */
package com.xk72.charles.windows;

import com.xk72.charles.CharlesContext;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for saving and restoring Windows proxy settings.
 */
public class WindowsProxyManager {
    private static final Logger logger = LoggerFactory.getLogger("com.xk72.charles.windows.WindowsProxyManager");
    /**
     * Original settings keyed by connection name: the null key holds the default connection and
     * the key Charles.WinHttp holds the WinHTTP setting; HashMap permits the null key.
     */
    private static Map<String, WindowsProxySettings> savedSettings = new HashMap<String, WindowsProxySettings>();
    /**
     * Set only after a full enable succeeds and cleared only after a full restore.
     */
    private static boolean enabled = false;
    private static PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(WindowsProxyManager.class);

    private WindowsProxyManager() {
    }

    // -- Events

    public synchronized static void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }


    // -- enable/disable

    public static boolean isAvailable() {
        // Depends only on the charles library; jawt is not needed for proxy changes.
        return WindowsManager.isCharlesLoaded();
    }

    private static void saveSettings(String connection) {
        // Keeps the first recorded value, so calling enableProxy twice does not replace the
        // originals with proxy settings it already applied.
        if (!hasSavedSettings(connection)) {
            WindowsProxySettings proxySettings = WindowsProxySettingsImpl.getWindowsProxy(connection);
            savedSettings.put(connection, proxySettings);
        }
    }

    private static boolean hasSavedSettings(String connection) {
        return savedSettings.containsKey(connection);
    }

    /**
     * Builds one settings object and applies it to the default connection, each listed connection
     * and WinHTTP; a port of -1 leaves that protocol out.
     */
    public static void enableProxy(int httpPort, int socksPort, List<String> bypassList) {
        if (WindowsManager.isCharlesLoaded()) {

            WindowsProxySettings settings = new WindowsProxySettings();
            // Flags 1 | 2 give 3, marking both direct and proxy access.
            settings.setFlags
                    (WindowsProxySettings.PROXY_TYPE_DIRECT | WindowsProxySettings.PROXY_TYPE_PROXY);

            if (httpPort != -1 && socksPort != -1) {
                settings.setProxyServer
                        ("http=127.0.0.1:"
                                + httpPort + "; "
                                + "https=127.0.0.1:"
                                + httpPort + "; "
                                + "socks=127.0.0.1:"
                                + socksPort);
            } else if (httpPort != -1) {
                settings.setProxyServer
                        ("http=127.0.0.1:"
                                + httpPort + "; "
                                + "https=127.0.0.1:"
                                + httpPort);
            } else if (socksPort != -1) {
                settings.setProxyServer
                        ("socks=127.0.0.1:"
                                + socksPort);
            } else {
                settings.setProxyServer("");
            }

            // A null list becomes an empty one so the loop below needs no null check.
            if (bypassList == null || bypassList.isEmpty()) {
                bypassList = Collections.emptyList();
            }

            // Joins items with single spaces: [localhost, *.local] becomes localhost *.local once
            // the trailing space is cut off.
            StringBuffer bypass = new StringBuffer();
            for (String item : bypassList) {
                bypass.append(item);
                bypass.append(' ');
            }
            // An empty list leaves the buffer empty, so there is no trailing space to cut and the
            // bypass string is empty.
            if (bypass.length() > 0) {
                settings.setProxyBypass(bypass.substring(0, bypass.length() - 1));
            } else {
                settings.setProxyBypass("");
            }

            // Each connection's old settings are recorded before it is overwritten, so
            // restoreConnection can find them later.
            try {
                // save settings
                saveSettings(null);

                // enable proxy
                WindowsProxySettingsImpl.setWindowsProxy(null, settings);

                // For each connection, save and enable
                for (String connection : WindowsProxySettingsImpl.getWindowsConnections()) {
                    // save settings
                    saveSettings(connection);
                    // enable proxy
                    WindowsProxySettingsImpl.setWindowsProxy(connection, settings);
                }


                // save WinHTTP settings once
                if (!hasSavedSettings("Charles.WinHttp")) {
                    // Stored under its own key because WinHTTP takes no connection name.
                    savedSettings.put("Charles.WinHttp", WindowsWinHttpProxySettingsImpl.getWindowsProxy());
                }

                WindowsWinHttpProxySettingsImpl.setWindowsProxy(settings);

                // Reached only when every native call above returned without throwing; any
                // exception skips both the flag and the event.
                enabled = true;
                propertyChangeSupport.firePropertyChange("proxyEnabled", false, true);
            } catch (Exception e) {
                // the native code may throw WindowsProxyException without declaring it
                if (e instanceof WindowsProxyException) {
                    CharlesContext.getInstance().error("Windows Proxy", e.getMessage());
                } else {
                    logger.warn(e.toString(), e);
                }
            }
        }
    }

    public static void disableProxy() {
        // Does nothing unless enableProxy completed, so calls after a finished restore are no-ops.
        if (WindowsManager.isCharlesLoaded() && savedSettings != null && enabled) {
            try {
                // restore the default (null) connection
                restoreConnection(null);

                // For each connection, disable
                for (String connection : WindowsProxySettingsImpl.getWindowsConnections()) {
                    // Connections listed now but absent at enable time have no saved entry, so
                    // restoreConnection skips them.
                    restoreConnection(connection);
                }

                // Same match check as restoreConnection, applied to the single WinHTTP setting.
                WindowsProxySettings winHttp = savedSettings.get("Charles.WinHttp");
                if (winHttp != null) {
                    WindowsProxySettings active = WindowsWinHttpProxySettingsImpl.getWindowsProxy();
                    if (active.getFlags() == winHttp.getFlags() &&
                            active.getProxyServer() != null && winHttp.getProxyServer() != null &&
                            active.getProxyServer().equals(winHttp.getProxyServer())) {
                        winHttp.setFlags(WindowsProxySettings.PROXY_TYPE_DIRECT);
                        if (logger.isInfoEnabled()) {
                            logger.info("Restore proxy settings for WinHTTP are same as active: Clearing proxy settings instead.");
                        }
                    }

                    WindowsWinHttpProxySettingsImpl.setWindowsProxy(winHttp);
                }

                // Reached only after every restore succeeds; on an exception the map and flag
                // stay, keeping the originals for another disableProxy call.
                savedSettings.clear();
                enabled = false;
                propertyChangeSupport.firePropertyChange("proxyEnabled", true, false);
            } catch (Exception e) {
                // the native code may throw WindowsProxyException without declaring it
                if (e instanceof WindowsProxyException) {
                    CharlesContext.getInstance().error("Windows Proxy", e.getMessage());
                } else {
                    logger.warn(e.toString(), e);
                }
            }
        }
    }

    /**
     * Writes back the recorded settings for one connection and returns the native result, or false
     * when nothing was recorded for it.
     */
    private static boolean restoreConnection(String connection) {
        // This local shadows the static map, so the map is reached through the class name.
        WindowsProxySettings savedSettings = WindowsProxyManager.savedSettings.get(connection);
        if (savedSettings != null) {

            WindowsProxySettings active = WindowsProxySettingsImpl.getWindowsProxy(connection);
            // If the active settings equal the saved ones in flags and server, writing them back
            // would change nothing, so the saved copy is turned into direct-only access instead; a
            // null server on either side never counts as a match.
            if (active.getFlags() == savedSettings.getFlags() &&
                    active.getProxyServer() != null && savedSettings.getProxyServer() != null &&
                    active.getProxyServer().equals(savedSettings.getProxyServer())) {
                savedSettings.setFlags(WindowsProxySettings.PROXY_TYPE_DIRECT);
                if (logger.isInfoEnabled()) {
                    logger.info("Restore proxy settings for " + connection + " are same as active: Clearing proxy settings instead.");
                }
            }

            return WindowsProxySettingsImpl.setWindowsProxy(connection, savedSettings);
        }
        return false;
    }

    public static boolean isEnabled() {
        return enabled;
    }


}
