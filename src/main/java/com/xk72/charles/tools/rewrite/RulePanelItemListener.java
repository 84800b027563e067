package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards every item state change to the panel, with no filtering by state.
 */
final class RulePanelItemListener implements ItemListener {
	private RewriteRulePanel panel;

	RulePanelItemListener(RewriteRulePanel panel) {
		this.panel = panel;
	}

	public final void itemStateChanged(ItemEvent e) {
		// Any item change runs the same panel methods, whatever the event state: the one that
		// turns the dependent controls on or off, then the one that checks the changed contents.
		panel.updateReplaceButtons();
		panel.checkContents();
	}
}
