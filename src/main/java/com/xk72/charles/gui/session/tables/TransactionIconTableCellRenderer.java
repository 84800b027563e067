/*
 * Shows a transaction's node type as a centred icon with no text or border. A ModelNode value gets
 * the icon named for it, or a generic icon when no name is found; any other value gets no icon.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.NodeIconNames;
import com.xk72.charles.gui.lib.table.CharlesDefaultTableCellRenderer;
import com.xk72.charles.gui.utils.IconLoader;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.JTable;

public class TransactionIconTableCellRenderer extends CharlesDefaultTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) {
		super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
		if (aValue instanceof ModelNode) {
			String iconIdentifier = NodeIconNames.getIconName((ModelNode) aValue);
			if (iconIdentifier != null) {
				setIcon(IconLoader.getIcon(iconIdentifier, aTable));
			} else {
				setIcon(IconLoader.getIcon("generic", aTable));
			}
		} else {
			setIcon(null);
		}
		// Clears whatever text the superclass call set from the value, so only the icon shows.
		setText(null);
		setBorder(null);
		setHorizontalAlignment(CENTER);

		return this;
	}
}
