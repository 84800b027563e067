/*
 * Copies the Viewer Mappings check item's selected state into the content-type mapping
 * configuration and saves it, but only when the two differ.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * The Viewer Mappings check item switches the mappings on and off, and saves the setting.
 */
final class ViewerMappingsToggleListener implements ItemListener {

    private final JCheckBoxMenuItem item;
    private final TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration configuration;

    ViewerMappingsToggleListener(JCheckBoxMenuItem item, TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration configuration) {
        this.item = item;
        this.configuration = configuration;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Comparing first means an item event raised when the item is set to match the
        // configuration, as when the setting changed elsewhere, neither writes nor saves again.
        if (configuration.isToolEnabled() != item.isSelected()) {
            configuration.setToolEnabled(item.isSelected());
            CharlesContext.getInstance().saveConfig();
        }
    }
}
