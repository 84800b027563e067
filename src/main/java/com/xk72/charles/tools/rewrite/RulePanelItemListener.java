package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class RulePanelItemListener implements ItemListener {
	private RewriteRulePanel panel;

	RulePanelItemListener(RewriteRulePanel panel) {
		this.panel = panel;
	}

	public final void itemStateChanged(ItemEvent e) {
		// Any item change runs the same panel method, whatever the event state.
		panel.sZNF();
	}
}
