/*
 * Flips SSL decryption in the proxy configuration from a menu action, then saves the whole
 * configuration through the context. Each click reads the current value first, so repeated clicks
 * alternate between on and off.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Start/Stop SSL Proxying: flips decryptSSL and saves the settings.
 */
final class SslProxyingToggleListener implements ActionListener {

    private final ProxyConfiguration configuration;
    private final CharlesContext context;

    SslProxyingToggleListener(ProxyConfiguration configuration, CharlesContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Saving right after the flip keeps the stored setting matched to the live one.
        configuration.setDecryptSSL(!configuration.isDecryptSSL());
        context.saveConfig();
    }
}
