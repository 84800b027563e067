/*
 * Shows the DNS tool's IPv6 preference and cache time as a check box and a spinner, and writes
 * both back to that configuration on save.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.DNSConfiguration;
import com.xk72.charles.gui.utils.FormUtils;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * DNS Settings.
 */
public class DNSSettingsPanel extends SettingsPanel {

    private final DNSConfiguration configuration = ctx.getConfiguration().getToolConfiguration(DNSConfiguration.class);
    final JCheckBox preferIPv6 = new JCheckBox("Prefer IPv6 addresses", configuration.isPreferIPv6());
    /**
     * The spinner allows 0 to 86400 seconds, which is one day, in steps of 10.
     */
    final JSpinner cacheSeconds = new JSpinner(new SpinnerNumberModel(configuration.getCacheSeconds(), 0, 86400, 10));

    public DNSSettingsPanel() {
        super("DNS Settings");
        setLayout(FormUtils.formLayout());
        add(preferIPv6, "span");
        add(new JLabel("Keep looked-up addresses for (seconds):"));
        add(cacheSeconds);
    }

    @Override
    public boolean save() {
        configuration.setPreferIPv6(preferIPv6.isSelected());
        // The cast relies on the number model holding Integer values.
        configuration.setCacheSeconds((Integer) cacheSeconds.getValue());
        return true;
    }
}
