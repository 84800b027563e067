/*
 * Pairs the proxy configuration's SSL decryption switch with the server certificates panel, which
 * is nested under a bold heading taken from that panel's own title. Saving sets the switch first
 * and then returns the nested panel's save result, so this page fails only when the certificates
 * panel does.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.utils.FormUtils;

import javax.swing.JCheckBox;

/**
 * SSL Proxying Settings: the SSL proxying switch, and the certificates imported for hosts.
 */
public class SSLProxyingSettingsPanel extends SettingsPanel {

    private final ProxyConfiguration configuration = ctx.getConfiguration().getProxyConfiguration();
    final JCheckBox enable = new JCheckBox("Enable SSL Proxying", configuration.isDecryptSSL());
    final ServerSSLCertificatesSettingsPanel certificates = new ServerSSLCertificatesSettingsPanel();

    public SSLProxyingSettingsPanel() {
        super("SSL Proxying Settings");
        setLayout(FormUtils.defaultLayout());
        add(enable);
        FormUtils.addSeparator(this);
        add(FormUtils.boldLabel(certificates.getTitle()));
        add(certificates);
    }

    @Override
    public boolean save() {
        // The switch is already set even if the certificates save then returns false.
        configuration.setDecryptSSL(enable.isSelected());
        return certificates.save();
    }
}
