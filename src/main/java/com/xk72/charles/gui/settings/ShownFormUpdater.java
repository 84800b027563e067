package com.xk72.charles.gui.settings;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Brings the certificates form up to date each time it is shown.
 */
final class ShownFormUpdater extends ComponentAdapter {

    private final ServerSSLCertificatesSettingsPanel panel;

    ShownFormUpdater(ServerSSLCertificatesSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void componentShown(ComponentEvent e) {
        // Runs on every showing, so changes made while the form was hidden appear.
        panel.updateForm();
    }
}
