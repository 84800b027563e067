/*
 * Plain-text editor for any transaction body. createViewer decodes the body with the charset taken
 * from the headers and hands it, along with the MIME type, to a syntax viewer. saveEdits writes
 * the viewer's text back to the transaction and part that createViewer recorded.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

public final class TextEditor extends com.xk72.charles.gui.transaction.viewers.gen.DelegatingBodyViewer {

	private Transaction transaction;
	private int index;

	public TextEditor() {
		super(new com.xk72.charles.gui.transaction.viewers.syntax.SyntaxTextViewer(true));
	}

	public final String getTitle() {
		return "Text";
	}

	public final boolean canView(Transaction transaction, int index) {
		return true;
	}

	public final com.xk72.charles.gui.transaction.viewers.lib.ViewContent createViewer(Transaction t, int index) {
		this.transaction = t;
		this.index = index;
		Fields fields = com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer.getHeaderFields(t, index);
		String value;
		byte[] body;
		// With no decoded body, the editor opens empty instead of failing.
		if ((body = getDecodedBody(t, index)) != null) {
			value = com.xk72.proxy.lib.ContentTypes.decodeText(com.xk72.proxy.lib.ContentTypes.getCharset(fields), body);
		} else {
			value = "";
		}
		return delegate.setContent(value, com.xk72.proxy.lib.ContentTypes.getMimeType(fields));
	}

	public final int getPriority() {
		return 0;
	}

	public final boolean saveEdits(boolean save) {
		boolean b = super.saveEdits(save);
		if (!b)
			return false;

		// The text is written back whether or not it was changed.
		if (transaction != null) {
			String body = delegate.getText();
			setBodyText(transaction, index, body);
		}
		return true;
	}


}
