package com.xk72.charles.gui.navigator;

import javax.swing.RowSorter;
import javax.swing.table.TableModel;

/**
 * A navigator view of elements shown as the rows of a table. The table model gives the element of
 * a row as the value of column -1.
 */
public interface NavigatorView<T> {

    /**
     * The table model of the view.
     */
    TableModel getTableModel();

    /**
     * A new sorter for the view's table.
     */
    RowSorter<? extends TableModel> createRowSorter();

    /**
     * The model row of the element, or -1 when the view does not list it.
     */
    int getModelRow(Object element);
}
