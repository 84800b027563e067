package com.xk72.charles.macos;

import com.xk72.charles.CharlesContext;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for saving and restoring the macOS proxy settings of each network service, through
 * networksetup. Fires "proxyEnabled".
 */
public final class MacProxyManager {
    private static final Logger logger = LoggerFactory.getLogger("com.xk72.charles.macos.MacProxyManager");
    private static final String NETWORKSETUP = "/usr/sbin/networksetup";
    /**
     * The order matters: enableProxy's ports array and proxyPorts are indexed in step with this
     * array, so index 0 and 1 take the HTTP port and index 2 the SOCKS port.
     */
    private static final String[] KINDS = { "webproxy", "securewebproxy", "socksfirewallproxy" };
    private static final MacProxyManager instance = new MacProxyManager();

    /**
     * For each network service, the "-get" answer of each kind of proxy and of "proxybypassdomains".
     */
    private final Map<String, Map<String, List<String>>> savedSettings = new HashMap<>();
    /**
     * Set only after every service was changed without error; a failure leaves it as it was.
     */
    private boolean enabled;
    /**
     * The ports that enableProxy set, kept so disableProxy can tell a saved setting that already
     * pointed at this proxy.
     */
    private int[] proxyPorts;
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private MacProxyManager() {
    }

    /**
     * Whether the program runs on macOS, where networksetup sets the proxies.
     */
    public static boolean isSupported() {
        return System.getProperty("os.name").startsWith("Mac") && new File(NETWORKSETUP).canExecute();
    }

    public static MacProxyManager getInstance() {
        return instance;
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public boolean isProxyEnabled() {
        return enabled;
    }

    /**
     * Points the web, secure web and SOCKS proxies of every network service at this proxy (a port
     * of -1 turns that kind off), after saving the settings they had.
     */
    public synchronized void enableProxy(int httpPort, int socksPort, List<String> bypassList) {
        int[] ports = { httpPort, httpPort, socksPort };
        try {
            for (String service : services()) {
                // A service is saved once until disableProxy clears the map, so a second
                // enableProxy, or a retry after a failure, keeps the settings from before the
                // first one rather than this proxy's own.
                if (!savedSettings.containsKey(service)) {
                    Map<String, List<String>> saved = new HashMap<>();
                    for (String kind : KINDS) {
                        saved.put(kind, run("-get" + kind, service));
                    }
                    saved.put("proxybypassdomains", run("-getproxybypassdomains", service));
                    savedSettings.put(service, saved);
                }
                for (int i = 0; i < KINDS.length; i++) {
                    if (ports[i] != -1) {
                        run("-set" + KINDS[i], service, "127.0.0.1", String.valueOf(ports[i]));
                    } else {
                        run("-set" + KINDS[i] + "state", service, "off");
                    }
                }
                // A null or empty list becomes the single argument "Empty", because setBypass
                // needs at least one domain to follow the service name.
                setBypass(service, bypassList == null || bypassList.isEmpty() ? List.of("Empty") : bypassList);
            }
            proxyPorts = ports;
            enabled = true;
            propertyChangeSupport.firePropertyChange("proxyEnabled", false, true);
        } catch (IOException e) {
            logger.warn(e.toString(), e);
            CharlesContext.getInstance().error("macOS Proxy", e.getMessage());
        }
    }

    /**
     * Puts back the settings saved by enableProxy; a saved proxy that is this proxy is turned off
     * instead.
     */
    public synchronized void disableProxy() {
        // Without a prior enableProxy, proxyPorts may be null, and nothing was saved to restore.
        if (!enabled) {
            return;
        }
        try {
            for (Map.Entry<String, Map<String, List<String>>> entry : savedSettings.entrySet()) {
                String service = entry.getKey();
                for (int i = 0; i < KINDS.length; i++) {
                    Map<String, String> saved = fields(entry.getValue().get(KINDS[i]));
                    // A missing field gives "" or "0", which the tests below treat as no saved
                    // server.
                    String server = saved.getOrDefault("Server", "");
                    String port = saved.getOrDefault("Port", "0");
                    boolean ours = server.equals("127.0.0.1") && port.equals(String.valueOf(proxyPorts[i]));
                    if (!server.isEmpty() && !ours) {
                        run("-set" + KINDS[i], service, server, port);
                    }
                    // The state is set off after the server, so a restored server whose saved
                    // Enabled was not "Yes" ends up configured but off.
                    if (server.isEmpty() || ours || !"Yes".equals(saved.get("Enabled"))) {
                        run("-set" + KINDS[i] + "state", service, "off");
                    }
                }
                List<String> bypass = entry.getValue().get("proxybypassdomains");
                // networksetup answers a sentence when there are none
                setBypass(service, bypass.isEmpty() || bypass.get(0).contains(" ") ? List.of("Empty") : bypass);
            }
            // Cleared only on success; after an IOException the saved settings stay for the next
            // disableProxy.
            savedSettings.clear();
            enabled = false;
            propertyChangeSupport.firePropertyChange("proxyEnabled", true, false);
        } catch (IOException e) {
            logger.warn(e.toString(), e);
            CharlesContext.getInstance().error("macOS Proxy", e.getMessage());
        }
    }

    private static void setBypass(String service, List<String> domains) throws IOException {
        List<String> args = new ArrayList<>(List.of("-setproxybypassdomains", service));
        args.addAll(domains);
        run(args.toArray(new String[0]));
    }

    /**
     * The network services, the disabled ones (marked with a "*") too.
     */
    private static List<String> services() throws IOException {
        List<String> services = new ArrayList<>();
        // the first line explains the asterisk
        List<String> lines = run("-listallnetworkservices");
        // Skipping the first line assumes the listing has it; the rest are service names, one per
        // line.
        for (String line : lines.subList(1, lines.size())) {
            // A leading "*" marks a disabled service; it is stripped so the name works as a
            // networksetup argument.
            services.add(line.startsWith("*") ? line.substring(1) : line);
        }
        return services;
    }

    /**
     * The "Name: value" lines of a -get answer.
     */
    private static Map<String, String> fields(List<String> lines) {
        Map<String, String> fields = new HashMap<>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            // The colon must not be the first character, so a line needs a name. Only the first
            // colon splits, so "Server: a:b" gives Server → "a:b".
            if (colon > 0) {
                fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return fields;
    }

    private static List<String> run(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(NETWORKSETUP);
        command.addAll(Arrays.asList(args));
        // Error output is merged into the lines read, so a failure message ends up in the
        // IOException text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines;
        // The output is read to the end before waitFor, so the child cannot block on a full pipe
        // while this thread waits for it to exit.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // Blank lines are dropped, so callers such as services and fields see only lines with
            // content.
            lines = in.lines().filter(l -> !l.isEmpty()).toList();
        }
        try {
            if (process.waitFor() != 0) {
                throw new IOException("networksetup " + String.join(" ", args) + " failed: " + String.join(" ", lines));
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again before wrapping, so callers up the stack can still
            // see the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return lines;
    }
}
