package com.xk72.charles.gui.settings;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Selects a row added to the certificates table, such as a certificate just imported, and shows it.
 */
final class AddedRowSelector implements TableModelListener {

    private final JTable table;

    AddedRowSelector(JTable table) {
        this.table = table;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        if (e.getType() == TableModelEvent.INSERT) {
            // once the table, told after this listener, has taken the row
            SwingUtilities.invokeLater(() -> {
                // getLastRow is a model index and must be converted because the table may be
                // sorted. On a multi-row insert, only the last row is selected.
                int row = table.convertRowIndexToView(e.getLastRow());
                table.setRowSelectionInterval(row, row);
                table.scrollRectToVisible(table.getCellRect(row, 0, true));
            });
        }
    }
}
