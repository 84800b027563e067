/*
 * Tests that the Firefox proxy switch edits each profile's user.js. A profile is found only once
 * profiles.ini lists it. Enabling writes the five proxy prefs into a relative and an absolute
 * profile, after the user's own lines. Enabling again replaces those prefs, and disabling restores
 * the files. One change event fires for each state change. user.home is pointed at a temporary
 * directory so that the real profiles are not touched.
 */
package com.xk72.charles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirefoxProxyTest {

    @Test
    void enableWritesProxyPrefsIntoEachProfileAndDisableTakesOnlyThemOut(@TempDir Path home, @TempDir Path elsewhere) throws Exception {
        // user.home is global to the JVM, so the old value is put back in finally, even when an
        // assertion fails.
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            Path firefox = Files.createDirectories(home.resolve(".mozilla/firefox"));
            // The profile folder exists, but nothing lists it yet.
            Files.createDirectories(firefox.resolve("abc.default"));
            // without profiles.ini there is no profile: the switch is not offered
            assertFalse(FirefoxProxyManager.hasProfile());

            // Profile0 is relative to the firefox folder and Profile1 is an absolute path to the
            // second temporary directory, so both path forms are covered; [Install1] names the
            // same relative profile.
            Files.writeString(firefox.resolve("profiles.ini"), "[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=default\nIsRelative=1\nPath=abc.default\n\n"
                    + "[Profile1]\nName=other\nIsRelative=0\nPath=" + elsewhere + "\n\n[Install1]\nDefault=abc.default\n");
            String own = "// the user's own\nuser_pref(\"browser.startup.page\", 3);\n";
            // The absolute profile starts with a user.js of the user's own lines, which must
            // survive both enabling and disabling.
            Files.writeString(elsewhere.resolve("user.js"), own);
            assertTrue(FirefoxProxyManager.hasProfile());
            List<Object> changes = new ArrayList<>();
            // Records each event as name=value, so the exact sequence can be compared at the end.
            FirefoxProxyManager.addPropertyChangeListener(e -> changes.add(e.getPropertyName() + "=" + e.getNewValue()));

            FirefoxProxyManager.enableProxy(8899);
            assertTrue(FirefoxProxyManager.isProxyEnabled());
            for (Path userJs : List.of(firefox.resolve("abc.default/user.js"), elsewhere.resolve("user.js"))) {
                String prefs = Files.readString(userJs);
                for (String pref : new String[] { "\"network.proxy.type\", 1", "\"network.proxy.http\", \"127.0.0.1\"", "\"network.proxy.http_port\", 8899",
                        "\"network.proxy.ssl\", \"127.0.0.1\"", "\"network.proxy.ssl_port\", 8899" }) {
                    assertTrue(prefs.contains("user_pref(" + pref + ");"), pref + " in " + userJs);
                }
            }
            assertTrue(Files.readString(elsewhere.resolve("user.js")).startsWith(own));
            // enabling again (another port) replaces the lines rather than adding more
            FirefoxProxyManager.enableProxy(9900);
            // The own text splits into two lines, so the file must have seven: those two plus the
            // five proxy prefs, none duplicated by the second enable.
            assertEquals(own.split("\n").length + 5, Files.readAllLines(elsewhere.resolve("user.js")).size());

            FirefoxProxyManager.disableProxy();
            assertFalse(FirefoxProxyManager.isProxyEnabled());
            assertEquals(own, Files.readString(elsewhere.resolve("user.js")));
            // The profile that had no user.js is left with an empty file, not without one.
            assertEquals("", Files.readString(firefox.resolve("abc.default/user.js")));
            // Two enables give only one true event, because the second enable finds the proxy
            // already on.
            assertEquals(List.of("proxyEnabled=true", "proxyEnabled=false"), changes);
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
