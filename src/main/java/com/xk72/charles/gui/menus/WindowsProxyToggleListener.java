package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * The Windows Proxy item: points the Windows system proxy at this proxy, or puts it back.
 */
final class WindowsProxyToggleListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            // The port the proxy server is bound to at the moment the item is selected.
            int port = CharlesContext.getInstance().getProxyManager().getServer().getLocalPort();
            com.xk72.charles.windows.WindowsProxyManager.enableProxy(port, -1, null);
        } else {
            // DESELECTED is the only other state change an ItemEvent carries.
            com.xk72.charles.windows.WindowsProxyManager.disableProxy();
        }
    }
}
