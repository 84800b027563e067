package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

/**
 * Keeps the throttling item's label in step with the proxy manager's "throttling" property.
 */
final class ThrottlingMenuItemTextUpdater implements PropertyChangeListener {

    private final JMenuItem item;

    ThrottlingMenuItemTextUpdater(JMenuItem item) {
        this.item = item;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Any value but Boolean.TRUE, null included, shows the start label, so the item offers
        // whichever action is not in effect.
        item.setText(Boolean.TRUE.equals(e.getNewValue()) ? "Stop Throttling" : "Start Throttling");
    }
}
