package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.table.uvOQ;

final class RulesTableListener implements uvOQ {
	private RewriteSetPanel panel;

	RulesTableListener(RewriteSetPanel panel) {
		this.panel = panel;
	}

	public final void wHZk(int row, com.xk72.charles.gui.lib.table.CXPB table) {
		RewriteRule rule = panel.rulesTableModel.getRuleAt(row);
		panel.editRule(rule, row);
	}

	public final void wHZk(Object obj, com.xk72.charles.gui.lib.table.CXPB table) {
		RewriteRule rule = (RewriteRule) obj;
		panel.editRule(rule, -1);
	}
}
