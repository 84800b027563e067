package com.xk72.charles.gui.lib.table;

import java.util.Collections;
import java.util.List;

/**
 * A table model with an object for each row, kept in the list it was given.
 */
public abstract class AbstractRowsTableModel<T> extends EditableRowsTableModel {

    private static final long serialVersionUID = 1L;

    protected List<T> rows;

    public AbstractRowsTableModel(List<T> rows) {
        // The list is kept, not copied. Changes made to it directly fire no table events.
        this.rows = rows;
    }

    /**
     * A row to add, with its defaults.
     */
    public abstract T newRow();

    public List<T> getRows() {
        return rows;
    }

    public T getRowAt(int row) {
        return rows.get(row);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    public void addRow(T row) {
        rows.add(row);
        // A new row always goes last.
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    public void removeRow(int row) {
        rows.remove(row);
        fireTableRowsDeleted(row, row);
    }

    /**
     * Swaps the row with the one at the other index.
     */
    public void swapRows(int row, int other) {
        Collections.swap(rows, row, other);
        // Covers every row between the two indices; swapping rows 2 and 5 reports rows 2 to 5.
        fireTableRowsUpdated(Math.min(row, other), Math.max(row, other));
    }
}
