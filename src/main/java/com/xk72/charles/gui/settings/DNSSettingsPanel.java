package com.xk72.charles.gui.settings;

/**
 * DNS Settings: addresses are looked up as the system does; there is nothing to set.
 */
public class DNSSettingsPanel extends SettingsPanel {

    public DNSSettingsPanel() {
        super("DNS Settings");
    }

    @Override
    public boolean save() {
        return true;
    }
}
