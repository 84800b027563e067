package com.xk72.charles.gui.transaction.editors;

import javax.swing.UIManager;

final class SelectAllRunnable implements Runnable {
	private iDer editor;

	SelectAllRunnable(iDer editor) {
		this.editor = editor;
	}

	public final void run() {
		// Beeps, then selects the whole field and focuses it so the value can be retyped.
		UIManager.getLookAndFeel().provideErrorFeedback(editor.UTsu);
		editor.UTsu.selectAll();
		editor.UTsu.requestFocusInWindow();
	}
}
