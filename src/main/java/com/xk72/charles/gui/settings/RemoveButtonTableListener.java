package com.xk72.charles.gui.settings;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Enables the Remove button, after the rows change, while the selection holds a removable row.
 */
final class RemoveButtonTableListener implements TableModelListener {

    private final JButton button;
    private final JTable table;

    RemoveButtonTableListener(JButton button, JTable table) {
        this.button = button;
        this.table = table;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Rows can be added or removed without a selection event, so the button is rechecked here
        // too.
        button.setEnabled(ServerSSLCertificatesSettingsPanel.hasRemovableRows(table));
    }
}
