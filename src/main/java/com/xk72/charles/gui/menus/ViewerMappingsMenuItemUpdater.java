package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * Keeps the Viewer Mappings check item in step with the setting when it changes elsewhere.
 */
final class ViewerMappingsMenuItemUpdater implements PropertyChangeListener {

    private final JCheckBoxMenuItem item;

    ViewerMappingsMenuItemUpdater(JCheckBoxMenuItem item) {
        this.item = item;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Other properties from the same source are ignored. A null new value unchecks the item.
        if ("toolEnabled".equals(e.getPropertyName())) {
            item.setSelected(Boolean.TRUE.equals(e.getNewValue()));
        }
    }
}
