/*
 * Forwards every insert, removal and attribute change of a document to its DocumentEditor's
 * markChanged, so any kind of edit flags the editor.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Marks the document editor changed on every edit of its document.
 */
final class ChangeMarkingListener implements DocumentListener {
	private final DocumentEditor editor;

	ChangeMarkingListener(DocumentEditor editor) {
		this.editor = editor;
	}

	public final void insertUpdate(DocumentEvent e) {
		editor.markChanged();
	}

	public final void removeUpdate(DocumentEvent e) {
		editor.markChanged();
	}

	/**
	 * Attribute-only changes, such as style changes, also count as an edit.
	 */
	public final void changedUpdate(DocumentEvent e) {
		editor.markChanged();
	}
}
