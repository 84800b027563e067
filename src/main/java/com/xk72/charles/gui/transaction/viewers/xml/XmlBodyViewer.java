/*
 * Offers an XML tab when the transaction's content MIME type is an XML type and it has a body. The
 * decoded body text is handed to the syntax text viewer given to the superclass, marked as
 * text/xml, which does the rendering.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.transaction.viewers.gen.DelegatingBodyViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.syntax.SyntaxTextViewer;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.lib.ContentTypes;

/**
 * The "XML" tab: an XML body as text with XML highlighting.
 */
public class XmlBodyViewer extends DelegatingBodyViewer {

    public XmlBodyViewer() {
        super(new SyntaxTextViewer(false));
    }

    @Override
    public String getTitle() {
        return "XML";
    }

    @Override
    public boolean canView(Transaction t, int flags) {
        // Both checks must pass, so an XML content type with no body gets no tab.
        return ContentTypes.isXmlType(AbstractTransactionViewer.getContentMimeType(t, flags)) && hasBody(t, flags);
    }

    @Override
    public ViewContent createViewer(Transaction t, int flags) {
        return createTextViewer(getDecodedText(t, flags), "text/xml");
    }
}
