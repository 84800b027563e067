/*
 * Makes the value column of PropertyTreeTableNode rows editable and sends edits to the node's
 * writeValue. Other rows follow the default tree-table model's rules.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.lib.PropertyTreeTableNode;

final class PropertyTreeModel extends com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel {

	PropertyTreeModel(Object root) {
		super(root);
	}

	public final boolean isCellEditable(Object nodeObject, int column) {
		if (nodeObject instanceof PropertyTreeTableNode && column == 1) {
			return true;
		}
		return super.isCellEditable(nodeObject, column);
	}

	public final void setValueAt(Object val, Object nodeObject, int column) {
		if (nodeObject instanceof PropertyTreeTableNode) {
			// A rejected value is reported and the node keeps its old value.
			try {
				((PropertyTreeTableNode) nodeObject).writeValue(val);
			} catch (EditorException e) {
				// The exception's message is shown to the user unchanged.
				CharlesContext.getInstance().error(e.getMessage());
			}
		}
	}
}
