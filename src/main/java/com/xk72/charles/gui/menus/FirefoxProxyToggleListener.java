package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * The Mozilla Firefox Proxy item: points the Firefox profiles' proxy at this proxy, or puts it back.
 */
final class FirefoxProxyToggleListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            int port = CharlesContext.getInstance().getProxyManager().getServer().getLocalPort();
            com.xk72.charles.FirefoxProxyManager.enableProxy(port);
        } else {
            com.xk72.charles.FirefoxProxyManager.disableProxy();
        }
    }
}
