package com.xk72.charles.gui.transaction.diff;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Draws one side of a DiffLine in a list: the old item on the left side, the new item on the
 * right. A present item of an added, removed or modified line gets a light green, red or yellow
 * background; a side with no item is left blank.
 */
public class DiffLineCellRenderer extends DefaultListCellRenderer {

	private static final Color ADDED = new Color(0xdd, 0xff, 0xdd);
	private static final Color REMOVED = new Color(0xff, 0xdd, 0xdd);
	private static final Color MODIFIED = new Color(0xff, 0xff, 0xcc);

	private final boolean leftSide;

	public DiffLineCellRenderer(boolean leftSide) {
		this.leftSide = leftSide;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		DiffLine line = (DiffLine) value;
		// Presence comes from the index, not the item, so a present null item is coloured but
		// shown blank.
		boolean present = (leftSide ? line.oldIndex : line.newIndex) != -1;
		Object item = leftSide ? line.oldItem : line.newItem;
		// super resets the background on every call, so a colour never carries over to the next
		// cell.
		super.getListCellRendererComponent(list, present && item != null ? item.toString() : "", index, isSelected, cellHasFocus);
		// Selected rows keep the selection background so the selection stays visible.
		if (present && !isSelected) {
			if (line.kind == 1) {
				setBackground(ADDED);
			} else if (line.kind == 2) {
				setBackground(REMOVED);
			} else if (line.kind == 3) {
				setBackground(MODIFIED);
			}
		}
		return this;
	}
}
