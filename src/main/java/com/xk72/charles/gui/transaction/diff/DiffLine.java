package com.xk72.charles.gui.transaction.diff;

/**
 * One row of a side-by-side diff: an item of the old list and an item of the new list with their
 * indices. A side with no item has a null item and index -1. The kind is 0 unchanged, 1 added,
 * 2 removed or 3 modified.
 */
public class DiffLine {

	final Object oldItem;
	final int oldIndex;
	final Object newItem;
	final int newIndex;
	/**
	 * One of 0 to 3; DiffLineCellRenderer colours 1, 2 and 3 and leaves any other value plain.
	 */
	final int kind;

	public DiffLine(Object oldItem, int oldIndex, Object newItem, int newIndex, int kind) {
		this.oldItem = oldItem;
		this.oldIndex = oldIndex;
		this.newItem = newItem;
		this.newIndex = newIndex;
		this.kind = kind;
	}
}
