/*
 * Signals an invalid entry on the cell editor's field using the look and feel's error feedback. It
 * then selects the whole text and focuses the field so the user can retype.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.UIManager;

final class SelectAllRunnable implements Runnable {
	private RetypeOnErrorCellEditor editor;

	SelectAllRunnable(RetypeOnErrorCellEditor editor) {
		this.editor = editor;
	}

	public final void run() {
		UIManager.getLookAndFeel().provideErrorFeedback(editor.editorField);
		editor.editorField.selectAll();
		editor.editorField.requestFocusInWindow();
	}
}
