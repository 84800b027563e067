package com.xk72.charles.tools.rewrite;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Puts a rule edited in the rule dialog back in the set's rules table: a new rule (index -1) is
 * added at the end, an existing one is shown again.
 */
final class RuleEditedListener implements ChangeListener {
	private final RewriteSetPanel panel;
	private final int index;
	private final RewriteRule rule;

	RuleEditedListener(RewriteSetPanel panel, int index, RewriteRule rule) {
		this.panel = panel;
		this.index = index;
		this.rule = rule;
	}

	public final void stateChanged(ChangeEvent e) {
		// -1 marks a rule new to the set. Any other index is the rule's row, which only needs
		// redrawing.
		if (index == -1) {
			panel.rulesTableModel.addRow(rule);
		} else {
			panel.rulesTableModel.fireTableRowsUpdated(index, index);
		}
	}
}
