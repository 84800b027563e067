/*
 * Edits a transaction body as highlighted text. createViewer records which transaction and part
 * are shown and starts listening to the document. saveEdits writes the text back only if a
 * document change was flagged, then stops listening. The two calls alternate, so the listener is
 * attached once per view.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.model.Transaction;

import javax.swing.event.DocumentListener;

public final class DocumentEditor extends com.xk72.charles.gui.transaction.viewers.gen.HighlightedTextBodyViewer {
	private final DocumentListener documentListener;

	public DocumentEditor() {
		super(true);
		documentListener = new ChangeMarkingListener(this);
	}

	final void markChanged() {
		this.changed = true;
	}

	private Transaction transaction;
	private int index;
	/**
	 * Set through markChanged and cleared for each new view. It is volatile so that a write made
	 * from the listener is seen by saveEdits.
	 */
	private volatile boolean changed = false;

	/**
	 * Always true, so an empty body can still be edited.
	 */
	protected final boolean hasBody(Transaction transaction, int index) {
		return true;
	}

	protected final String getDecodedText(Transaction transaction, int index) {
		String text = super.getDecodedText(transaction, index);
		return text == null ? "" : text;
	}

	public final com.xk72.charles.gui.transaction.viewers.lib.ViewContent createViewer(Transaction t, int index) {
		this.transaction = t;
		this.index = index;
		com.xk72.charles.gui.transaction.viewers.lib.ViewContent viewer = super.createViewer(t, index);
		delegate.getDocument().addDocumentListener(documentListener);
		// Cleared after the listener is attached, so each view starts unmodified.
		changed = false;
		return viewer;
	}

	public final boolean saveEdits(boolean save) {
		boolean b = super.saveEdits(save);
		if (!b)
			return false;

		if (transaction != null && changed) {
			String body = delegate.getText();
			setBodyText(transaction, index, body);
		}
		delegate.getDocument().removeDocumentListener(documentListener);
		return true;
	}
}
