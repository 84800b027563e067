/*
 * Shows a side's decoded body as text in a syntax text area, passing the MIME type from the header
 * fields so it can choose highlighting; editing is set once in the constructor.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.syntax.SyntaxTextViewer;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.lib.ContentTypes;

/**
 * A body as text in a text area, which can be editable, highlighted as its MIME type says.
 */
public class HighlightedTextBodyViewer extends DelegatingBodyViewer {

    public HighlightedTextBodyViewer(boolean editable) {
        super(new SyntaxTextViewer(editable));
    }

    @Override
    public String getTitle() {
        return "Text";
    }

    @Override
    public boolean canView(Transaction t, int flags) {
        // Any side that has a body qualifies, whatever its content type.
        return hasBody(t, flags);
    }

    @Override
    public ViewContent createViewer(Transaction t, int flags) {
        // The MIME type comes from the header fields of the same side that flags selects.
        return createTextViewer(getDecodedText(t, flags), ContentTypes.getMimeType(com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer.getHeaderFields(t, flags)));
    }
}
