/*
 * Re-runs the rule panel's content check after each text insertion or removal. Attribute-only
 * changes, which Swing reports through changedUpdate, are ignored.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class RulePanelDocumentListener implements DocumentListener {
	private RewriteRulePanel panel;

	RulePanelDocumentListener(RewriteRulePanel panel) {
		this.panel = panel;
	}

	public final void changedUpdate(DocumentEvent e) {
	}

	public final void insertUpdate(DocumentEvent e) {
		panel.checkContents();
	}

	public final void removeUpdate(DocumentEvent e) {
		panel.checkContents();
	}
}
