package com.xk72.charles.gui.lib.table;

import javax.swing.SwingConstants;

/**
 * A cell renderer that places the value's text with a fixed horizontal alignment.
 */
public class AlignedTableCellRenderer extends CharlesDefaultTableCellRenderer {

	/**
	 * Shared by all numeric columns.
	 */
	public static final AlignedTableCellRenderer rightAligned = new AlignedTableCellRenderer(SwingConstants.RIGHT);

	/**
	 * Takes a SwingConstants value such as LEFT, CENTER or RIGHT. The shared rightAligned instance
	 * is one renderer used by many columns.
	 */
	public AlignedTableCellRenderer(int swingAlignment) {
		setHorizontalAlignment(swingAlignment);
	}
}
