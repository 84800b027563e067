/*
 * Ties a panel's enabled state to a selectable item: once added as an item listener, each
 * selection change turns the panel on or off.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.EnableAwareJPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class EnabledToggleListener implements ItemListener {
    /**
     * Panel switched on every selection change; it is set once in the constructor.
     */
    private EnableAwareJPanel panel;

    EnabledToggleListener(EnableAwareJPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void itemStateChanged(ItemEvent itemEvent) {
        // The panel is enabled only while the item is selected.
        this.panel.setEnabled(itemEvent.getStateChange() == ItemEvent.SELECTED);
    }
}
