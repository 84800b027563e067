/*
 * Keeps a Remove button's enabled state in step with a table's selection: each selection change
 * asks ServerSSLCertificatesSettingsPanel.hasRemovableRows about the table and enables the button
 * only when that returns true.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Enables the Remove button while the selection holds a removable row.
 */
final class RemoveButtonSelectionListener implements ListSelectionListener {

    private final JButton button;
    private final JTable table;

    RemoveButtonSelectionListener(JButton button, JTable table) {
        this.button = button;
        this.table = table;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        button.setEnabled(ServerSSLCertificatesSettingsPanel.hasRemovableRows(table));
    }
}
