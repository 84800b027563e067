package com.xk72.charles.gui.lib.table;

/**
 * A table model whose columns have long names, and of which only some are shown at first.
 */
public interface HideableColumnsTableModel {

    /**
     * The name of the column in full, where getColumnName may be short.
     */
    String getColumnFullName(int column);

    /**
     * For each model column, the place it is shown at first, from 0; -1 for a column not shown.
     */
    int[] getInitialPositions();
}
