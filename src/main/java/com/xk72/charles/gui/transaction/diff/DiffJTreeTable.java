package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

/**
 * A tree table for one side of a side-by-side comparison.
 */
public class DiffJTreeTable extends JTreeTable {

	/**
	 * Behaves as a plain JTreeTable over the given model.
	 */
	public DiffJTreeTable(TreeTableModel treeTableModel) {
		super(treeTableModel);
	}
}
