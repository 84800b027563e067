package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

/**
 * Keeps the throttling item's label in step with the proxy manager's "throttling" property.
 */
final class zWlo implements PropertyChangeListener {

    private final JMenuItem item;

    zWlo(JMenuItem item) {
        this.item = item;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        item.setText(Boolean.TRUE.equals(e.getNewValue()) ? "Stop Throttling" : "Start Throttling");
    }
}
