/*
 * Edits the external HTTP proxy's host and port. Nothing separate marks it on or off: a stored
 * host means enabled, and save sets or clears the host.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.utils.FormUtils;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * External Proxy Settings: another HTTP proxy that all traffic goes through.
 */
public class ExternalProxySettingsPanel extends SettingsPanel {

    private final ProxyConfiguration configuration = ctx.getConfiguration().getProxyConfiguration();
    /**
     * The check box starts ticked only when a host is stored.
     */
    final JCheckBox enable = new JCheckBox("Use an external HTTP proxy", configuration.getExternalProxyHost() != null);
    final JTextField host = new JTextField(configuration.getExternalProxyHost(), 20);
    final JSpinner port = new JSpinner(new SpinnerNumberModel(configuration.getExternalProxyPort(), 1, 65535, 1));

    public ExternalProxySettingsPanel() {
        super("External Proxy Settings");
        // The "#" pattern shows the port without grouping, e.g. 8080 rather than 8,080.
        port.setEditor(new JSpinner.NumberEditor(port, "#"));
        setLayout(FormUtils.formLayout());
        add(enable, "span");
        add(new JLabel("Host:"));
        add(host);
        add(new JLabel("Port:"));
        add(port, "w 70lp");
    }

    @Override
    public boolean save() {
        String name = host.getText().trim();
        // Unticking the box, or leaving the host blank, stores a null host, which turns the proxy
        // off. The port is stored either way.
        configuration.setExternalProxy(enable.isSelected() && !name.isEmpty() ? name : null, (Integer) port.getValue());
        return true;
    }
}
