package com.xk72.charles.gui.lib.treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have a value in each column. A JTreeTable shows one row per
 * visible node; the column whose class is TreeTableModel.class is drawn and edited by the tree.
 */
public interface TreeTableModel extends TreeModel {

	/**
	 * The number of columns.
	 */
	int getColumnCount();

	/**
	 * The name of a column, shown in the table header.
	 */
	String getColumnName(int column);

	/**
	 * The class of a column: TreeTableModel.class for the tree column.
	 */
	Class<?> getColumnClass(int column);

	/**
	 * The value of a node in a column.
	 */
	Object getValueAt(Object node, int column);

	/**
	 * Whether a node's value in a column can be edited. The tree column must answer true for its
	 * nodes to receive the clicks that expand and collapse them.
	 */
	boolean isCellEditable(Object node, int column);

	/**
	 * Stores an edited value of a node in a column.
	 */
	void setValueAt(Object value, Object node, int column);
}
