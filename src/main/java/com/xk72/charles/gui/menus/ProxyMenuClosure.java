package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.RemoteControlConfiguration;

import javax.swing.JToggleButton;

/**
 * The Remote Control item's check mark: whether remote control is on in the settings.
 */
final class ProxyMenuClosure extends JToggleButton.ToggleButtonModel {

    private final CharlesContext context;

    ProxyMenuClosure(ProxyMenu menu, CharlesContext context) {
        this.context = context;
    }

    @Override
    public boolean isSelected() {
        return context.getConfiguration().getToolConfiguration(RemoteControlConfiguration.class).isEnabled();
    }
}
