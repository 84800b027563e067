package com.xk72.charles.gui.lib.table;

/**
 * Edits the rows of a table for the user, as in a dialog.
 */
public interface RowEditor {

    /**
     * Edits the row at the model index.
     */
    void editRow(int row, EditableRowsTableModel model);

    /**
     * Edits a new row, not yet in the model; the editor adds it when the user is done.
     */
    void editNewRow(Object newRow, EditableRowsTableModel model);
}
