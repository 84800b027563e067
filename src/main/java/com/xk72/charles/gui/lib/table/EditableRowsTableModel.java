package com.xk72.charles.gui.lib.table;

import javax.swing.table.AbstractTableModel;

/**
 * A table model whose rows the user adds, removes and reorders.
 */
public abstract class EditableRowsTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * Whether the user may remove the row.
     */
    public boolean isRemovable(int row) {
        // Every row can be removed unless a subclass says otherwise.
        return true;
    }
}
