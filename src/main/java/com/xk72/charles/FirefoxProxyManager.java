/*
 * Points the proxy settings of each Firefox profile at this machine and takes them out again by
 * rewriting each profile's user.js. profiles() finds the profile folders through profiles.ini in
 * the per-system Firefox folder. enableProxy and disableProxy both rewrite the file through
 * withoutMarked, so only lines carrying MARK are ever added or removed. The static enabled flag
 * and the "proxyEnabled" event change only after every profile has been written. An IOException
 * leaves the flag as it was and is reported through CharlesContext.getInstance(), so a
 * CharlesContext must exist before either method runs.
 */
package com.xk72.charles;

import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.CharlesContext;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for pointing the Firefox profiles of the user at this proxy, through the user.js file of
 * each profile, which Firefox reads when it starts. Fires "proxyEnabled".
 */
public final class FirefoxProxyManager {
    private static final Logger logger = LoggerFactory.getLogger("com.xk72.charles.FirefoxProxyManager");
    /**
     * Ends each line written into user.js, so that disabling takes out those lines and no others.
     */
    static final String MARK = " // xk72-proxy";
    /**
     * Set only by enableProxy and disableProxy and never read back from user.js, so it starts
     * false even when marked lines remain in a profile from an earlier run.
     */
    private static boolean enabled = false;
    /**
     * The class is the event source because every member is static.
     */
    private static final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(FirefoxProxyManager.class);

    private FirefoxProxyManager() {
    }

    /**
     * Synchronized on the class, the same lock that enableProxy and disableProxy hold.
     */
    public synchronized static void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Whether the user has a Firefox profile.
     */
    public static boolean hasProfile() {
        // Reads profiles.ini again on each call.
        return !profiles().isEmpty();
    }

    public static boolean isProxyEnabled() {
        return enabled;
    }

    /**
     * Sets the HTTP and SSL proxies of every profile to this proxy's port.
     */
    public static synchronized void enableProxy(int port) {
        // A failed write stops the loop part way: profiles written before it keep the new lines,
        // while the flag and the event stay unchanged.
        try {
            for (File profile : profiles()) {
                File userJs = new File(profile, "user.js");
                // Earlier marked lines are dropped first, so enabling with port 8888 and then with
                // 9999 leaves five lines, all naming 9999, rather than ten.
                List<String> lines = withoutMarked(userJs);
                lines.add("user_pref(\"network.proxy.type\", 1);" + MARK);
                lines.add("user_pref(\"network.proxy.http\", \"127.0.0.1\");" + MARK);
                lines.add("user_pref(\"network.proxy.http_port\", " + port + ");" + MARK);
                lines.add("user_pref(\"network.proxy.ssl\", \"127.0.0.1\");" + MARK);
                lines.add("user_pref(\"network.proxy.ssl_port\", " + port + ");" + MARK);
                // Files.write with no options creates user.js when the profile has none and
                // replaces the whole file otherwise.
                Files.write(userJs.toPath(), lines, StandardCharsets.UTF_8);
            }
            boolean old = enabled;
            enabled = true;
            // PropertyChangeSupport fires nothing when the old and new values are equal, so
            // enabling again with another port sends no event.
            propertyChangeSupport.firePropertyChange("proxyEnabled", old, true);
        } catch (IOException e) {
            logger.warn(e.toString(), e);
            CharlesContext.getInstance().error("Firefox Proxy", e.getMessage());
        }
    }

    /**
     * Takes the lines written by enableProxy out of every profile's user.js.
     */
    public static synchronized void disableProxy() {
        try {
            for (File profile : profiles()) {
                File userJs = new File(profile, "user.js");
                // A profile without a user.js is skipped, so disabling never creates the file.
                if (userJs.isFile()) {
                    Files.write(userJs.toPath(), withoutMarked(userJs), StandardCharsets.UTF_8);
                }
            }
            boolean old = enabled;
            enabled = false;
            propertyChangeSupport.firePropertyChange("proxyEnabled", old, false);
        } catch (IOException e) {
            logger.warn(e.toString(), e);
            CharlesContext.getInstance().error("Firefox Proxy", e.getMessage());
        }
    }

    private static List<String> withoutMarked(File userJs) throws IOException {
        List<String> lines = new ArrayList<>();
        if (userJs.isFile()) {
            for (String line : Files.readAllLines(userJs.toPath(), StandardCharsets.UTF_8)) {
                // Any line that ends with MARK is removed, whichever call wrote it, and every
                // other line is kept in its order.
                if (!line.endsWith(MARK)) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /**
     * The profile folders named by the Path= entries of profiles.ini, relative to its folder or
     * absolute, that exist.
     */
    static List<File> profiles() {
        String home = System.getProperty("user.home");
        File dir;
        // On Windows the folder is taken from APPDATA, or from home + "/AppData/Roaming" when that
        // variable is unset.
        if (AMFRPC.isWindows()) {
            String appData = System.getenv("APPDATA");
            dir = new File(appData != null ? appData : home + "/AppData/Roaming", "Mozilla/Firefox");
        } else if (System.getProperty("os.name").startsWith("Mac")) {
            dir = new File(home, "Library/Application Support/Firefox");
        } else {
            dir = new File(home, ".mozilla/firefox");
        }
        List<File> profiles = new ArrayList<>();
        File ini = new File(dir, "profiles.ini");
        if (ini.isFile()) {
            try {
                for (String line : Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8)) {
                    // Only lines that begin exactly with "Path=" count; other keys and the section
                    // headers are passed over.
                    if (line.startsWith("Path=")) {
                        // For "Path=Profiles/abc.default", substring(5) gives
                        // "Profiles/abc.default", which is relative and so is resolved inside dir.
                        File path = new File(line.substring(5).trim());
                        File profile = path.isAbsolute() ? path : new File(dir, path.getPath());
                        // An entry whose folder no longer exists is dropped.
                        if (profile.isDirectory()) {
                            profiles.add(profile);
                        }
                    }
                }
            } catch (IOException e) {
                // readAllLines reads the whole file before the loop starts, so a read failure
                // returns an empty list.
                logger.warn(e.toString(), e);
            }
        }
        return profiles;
    }
}
