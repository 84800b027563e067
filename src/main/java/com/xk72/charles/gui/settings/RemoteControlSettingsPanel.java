/*
 * Shows one check box that starts from the remote control configuration's enabled flag, and save
 * copies the box's state back into that configuration.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.RemoteControlConfiguration;
import com.xk72.charles.gui.utils.FormUtils;

import javax.swing.JCheckBox;

/**
 * Remote Control Settings.
 */
public class RemoteControlSettingsPanel extends SettingsPanel {

    private final RemoteControlConfiguration configuration = ctx.getConfiguration().getToolConfiguration(RemoteControlConfiguration.class);
    final JCheckBox enable = new JCheckBox("Enable remote control through the proxy from a web browser", configuration.isEnabled());

    public RemoteControlSettingsPanel() {
        super("Remote Control Settings");
        setLayout(FormUtils.defaultLayout());
        add(enable);
    }

    @Override
    public boolean save() {
        // Only the configuration object changes here; SettingsDialog's OK writes the settings file
        // after save returns true.
        configuration.setEnabled(enable.isSelected());
        return true;
    }
}
