/*
 * Edits an XML body as raw text in its own syntax viewer. createViewer records the transaction and
 * part and loads the decoded text as text/xml. saveEdits writes that viewer's text back.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

public final class XmlTextEditor extends com.xk72.charles.gui.transaction.viewers.xml.XmlBodyViewer {


	private final com.xk72.charles.gui.transaction.viewers.syntax.SyntaxViewer viewer = new com.xk72.charles.gui.transaction.viewers.syntax.SyntaxTextViewer(true);
	private Transaction transaction;
	private int index;

	public final String getTitle() {
		return "XML Text";
	}

	protected final String getDecodedText(Transaction transaction, int index) {
		String body = super.getDecodedText(transaction, index);
		// An absent body opens as an empty document.
		return body == null ? "" : body;
	}

	public final com.xk72.charles.gui.transaction.viewers.lib.ViewContent createViewer(Transaction transaction, int index) {
		this.transaction = transaction;
		this.index = index;
		String body = getDecodedText(transaction, index);
		return viewer.setContent(body, "text/xml");
	}

	public final void addPanelMouseListener(MouseListener listener) {
		// Listeners go on this editor's own viewer, since that is the component createViewer
		// returns content for.
		viewer.getComponent().addMouseListener(listener);
	}

	public final boolean saveEdits(boolean save) {
		boolean b = super.saveEdits(save);
		if (!b)
			return false;

		if (transaction != null) {
			// The text is saved whether or not it was changed.
			String body = viewer.getText();
			setBodyText(transaction, index, body);
		}
		return true;
	}
}
