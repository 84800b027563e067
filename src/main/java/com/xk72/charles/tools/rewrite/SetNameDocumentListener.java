package com.xk72.charles.tools.rewrite;

import java.awt.Component;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Gives the set the name as it is typed, so the list of sets shows it at once.
 */
final class SetNameDocumentListener implements DocumentListener {
	private final RewriteSetPanel panel;
	private final RewriteSet set;

	SetNameDocumentListener(RewriteSetPanel panel, RewriteSet set) {
		this.panel = panel;
		this.set = set;
	}

	private void changed() {
		set.setName(panel.nameField.getText());
		// The whole window is repainted, because the list of sets that shows the name is elsewhere
		// in it. The root is null while the panel is in no window.
		Component root = SwingUtilities.getRoot(panel);
		if (root != null) {
			root.repaint();
		}
	}

	public final void insertUpdate(DocumentEvent e) {
		changed();
	}

	public final void removeUpdate(DocumentEvent e) {
		changed();
	}

	/**
	 * Attribute changes leave the text as it is, so the name stays.
	 */
	public final void changedUpdate(DocumentEvent e) {
	}
}
