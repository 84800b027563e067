/*
 * Renders Boolean cell values as "Yes" or "No" after the superclass sets up the cell.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.lib.table.CharlesDefaultTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

public class YesNoTableCellRenderer extends CharlesDefaultTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Any non-Boolean value, null included, gives empty text.
		if (value instanceof Boolean) {
			boolean b = (Boolean) value;
			setText(b ? "Yes" : "No");
		} else {
			setText(null);
		}
		return this;
	}
}
