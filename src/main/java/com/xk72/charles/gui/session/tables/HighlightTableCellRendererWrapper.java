package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.lib.table.CharlesDefaultTableCellRenderer;
import com.xk72.charles.model.ModelNode;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class HighlightTableCellRendererWrapper extends CharlesDefaultTableCellRenderer {
	private final TableCellRenderer wrapped;

	public HighlightTableCellRendererWrapper(TableCellRenderer wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The wrapped renderer paints first, then only the background is replaced.
		Component renderer = wrapped.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		try {
			Color color = null;
			// Column -1 returns the row's ModelNode itself from SessionSequenceTableModel rather
			// than a cell value.
			Object v = table.getValueAt(row, -1);
			if (v != null &&  v instanceof ModelNode) {
				color = (Color) ((ModelNode)v).getProperty("HighlightManager.Color");
			}
			// A null color clears any highlight left from a previous row, since renderers are
			// reused. A selected row keeps the selection colour of the wrapped renderer.
			if (!isSelected) {
				renderer.setBackground(color);
			}
		} catch (IndexOutOfBoundsException n) {
			renderer.setBackground(null);
		}
		return renderer;
	}
}
