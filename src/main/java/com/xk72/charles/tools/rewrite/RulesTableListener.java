/*
 * Routes rule-table edits to the set panel. An existing row opens with its row index, and a new
 * row's rule opens with index -1.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.table.RowEditor;

final class RulesTableListener implements RowEditor {
	private RewriteSetPanel panel;

	RulesTableListener(RewriteSetPanel panel) {
		this.panel = panel;
	}

	public final void editRow(int row, com.xk72.charles.gui.lib.table.EditableRowsTableModel table) {
		RewriteRule rule = panel.rulesTableModel.getRuleAt(row);
		panel.editRule(rule, row);
	}

	public final void editNewRow(Object obj, com.xk72.charles.gui.lib.table.EditableRowsTableModel table) {
		RewriteRule rule = (RewriteRule) obj;
		panel.editRule(rule, -1);
	}
}
