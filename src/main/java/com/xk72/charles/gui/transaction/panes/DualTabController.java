package com.xk72.charles.gui.transaction.panes;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.TransactionTab;

import javax.swing.JTabbedPane;

/**
 * Puts the Request and Response tabs of a transaction into a tabbed pane and switches both
 * between the split and the combined layout.
 */
public abstract class DualTabController {

    private final TransactionTab requestTab;
    private final TransactionTab responseTab;

    public DualTabController(JTabbedPane tabs) {
        // Both tabs start in the layout held in the user interface configuration.
        boolean combined = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isCombineHeadersAndBody();
        requestTab = new TransactionTab(1, combined);
        responseTab = new TransactionTab(2, combined);
        tabs.addTab(requestTab.getTitle(), requestTab);
        tabs.addTab(responseTab.getTitle(), responseTab);
    }

    /**
     * Shows the transaction again once the layout has changed.
     */
    protected abstract void refresh();

    public TransactionTab requestTab() {
        return requestTab;
    }

    public TransactionTab responseTab() {
        return responseTab;
    }

    public void setCombined(boolean combined) {
        // Only the request tab is checked, since here both tabs are only ever switched together.
        if (combined != requestTab.isCombined()) {
            requestTab.setCombined(combined);
            responseTab.setCombined(combined);
            // Refreshes only on a real change; the same value again does nothing.
            refresh();
        }
    }

    public void clearTabs() {
        requestTab.clear();
        responseTab.clear();
    }
}
