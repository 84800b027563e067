package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * The macOS Proxy item: points the macOS system proxy at this proxy, or puts it back.
 */
final class MacosProxyToggleListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            int port = CharlesContext.getInstance().getProxyManager().getServer().getLocalPort();
            com.xk72.charles.macos.MacProxyManager.getInstance().enableProxy(port, -1, null);
        } else {
            com.xk72.charles.macos.MacProxyManager.getInstance().disableProxy();
        }
    }
}
