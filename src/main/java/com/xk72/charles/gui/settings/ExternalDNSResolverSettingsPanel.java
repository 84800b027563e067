/*
 * Edits whether an external DNS resolver is used and which server it is, and writes both back to
 * the resolver configuration on save.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ExternalDNSResolverConfiguration;
import com.xk72.charles.gui.utils.FormUtils;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * External DNS Resolver Settings.
 */
public class ExternalDNSResolverSettingsPanel extends SettingsPanel {

    private final ExternalDNSResolverConfiguration configuration = ctx.getConfiguration().getExternalDNSResolverConfiguration();
    final JCheckBox enable = new JCheckBox("Use an external DNS resolver", configuration.isEnabled());
    final JTextField resolver = new JTextField(configuration.getResolver(), 20);

    public ExternalDNSResolverSettingsPanel() {
        super("External DNS Resolver Settings");
        setLayout(FormUtils.formLayout());
        add(enable, "span");
        add(new JLabel("DNS server:"));
        add(resolver);
    }

    @Override
    public boolean save() {
        configuration.setEnabled(enable.isSelected());
        // The server name is trimmed before it is stored. It is kept even when the check box is
        // off, so it survives switching the resolver off and on again.
        configuration.setResolver(resolver.getText().trim());
        return true;
    }
}
