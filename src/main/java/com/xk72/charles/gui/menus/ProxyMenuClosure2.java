package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;

import javax.swing.JToggleButton;

/**
 * The External Proxy item's check mark: whether the settings name an external proxy.
 */
final class ProxyMenuClosure2 extends JToggleButton.ToggleButtonModel {

    private final CharlesContext context;

    ProxyMenuClosure2(ProxyMenu menu, CharlesContext context) {
        this.context = context;
    }

    @Override
    public boolean isSelected() {
        return context.getConfiguration().getProxyConfiguration().getExternalProxyHost() != null;
    }
}
