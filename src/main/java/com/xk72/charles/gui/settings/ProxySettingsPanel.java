package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.gui.utils.FormUtils;

import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Proxy Settings: the port the proxy listens on, HTTP/2 and transparent proxying. A new port
 * restarts the proxy on it.
 */
public class ProxySettingsPanel extends SettingsPanel {

    private final ProxyConfiguration configuration = ctx.getConfiguration().getProxyConfiguration();
    final JSpinner port = new JSpinner(new SpinnerNumberModel(configuration.getPort(), 0, 65535, 1));
    final JCheckBox http2 = new JCheckBox("Enable HTTP/2", configuration.isHttp2());
    final JCheckBox transparent = new JCheckBox("Enable transparent HTTP proxying", configuration.isTransparent());

    public ProxySettingsPanel() {
        super("Proxy Settings");
        // The "#" pattern shows the port without grouping separators: 8080, not 8,080.
        port.setEditor(new JSpinner.NumberEditor(port, "#"));
        setLayout(FormUtils.formLayout());
        add(new JLabel("HTTP proxy port:"));
        add(port, "w 70lp");
        add(http2, "span");
        add(transparent, "span");
    }

    @Override
    public boolean save() {
        // These two flags are stored even when the port stays the same.
        configuration.setHttp2(http2.isSelected());
        configuration.setTransparent(transparent.isSelected());
        int old = configuration.getPort();
        // The spinner's Integer is unboxed, so this compares values. An unchanged port needs no
        // restart.
        if ((Integer) port.getValue() == old) {
            return true;
        }
        configuration.setPort((Integer) port.getValue());
        return restart(ctx, old);
    }

    /**
     * Restarts the proxy on the port of the settings; when it can't listen there, the settings go
     * back to the old port and the proxy to it.
     */
    static boolean restart(CharlesContext ctx, int oldPort) {
        ProxyManager proxyManager = ctx.getProxyManager();
        try {
            proxyManager.stop();
            proxyManager.start();
            return true;
        } catch (IOException e) {
            // The message names the new port, read before it is set back.
            ctx.error("Failed to start the proxy on port " + ctx.getConfiguration().getProxyConfiguration().getPort() + ": " + e.getMessage());
            // The port goes back to the old value in the settings before the proxy starts on it
            // again. If that start fails too, only the inactive-proxy error is shown, and the
            // result is still false.
            ctx.getConfiguration().getProxyConfiguration().setPort(oldPort);
            try {
                proxyManager.start();
            } catch (IOException again) {
                ProxyMenu.showInactiveProxyError();
            }
            return false;
        }
    }
}
