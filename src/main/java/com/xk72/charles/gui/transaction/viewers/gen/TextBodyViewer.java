/*
 * Shows any decoded body as text through a read-only SyntaxTextViewer delegate. canView accepts a
 * transaction whenever a decoded stream exists, whatever its content type. createViewer decodes
 * the body bytes with the charset from the header fields and passes the MIME type from the same
 * fields to createTextViewer. Search hits in a request or response body map to offset 0.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

public final class TextBodyViewer extends DelegatingBodyViewer {

    public TextBodyViewer() {
        super(new com.xk72.charles.gui.transaction.viewers.syntax.SyntaxTextViewer(false));
    }

    @Override
    public final String getTitle() {
        return "Text";
    }

    @Override
    public final boolean canView(Transaction transaction, int contentBufferType) {
        if (getDecodedStream(transaction, contentBufferType) != null) {
            return true;
        }
        return false;
    }

    @Override
    public final ViewContent createViewer(Transaction transaction, int contentBufferType) {
        Fields fields = com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer.getHeaderFields(transaction, contentBufferType);
        byte[] bytes = getDecodedBody(transaction, contentBufferType);
        if (bytes != null) {
            // Charset and MIME type both come from the header fields, and the MIME type, held in a
            // variable named encoding, tells createTextViewer how to treat the text.
            String text = com.xk72.proxy.lib.ContentTypes.decodeText(com.xk72.proxy.lib.ContentTypes.getCharset(fields), bytes);
            String encoding = com.xk72.proxy.lib.ContentTypes.getMimeType(fields);
            return createTextViewer(text, encoding);
        }
        // Null when there are no decoded body bytes.
        return null;
    }

    @Override
    public final Integer getSearchOffset(ModelNodeHit node) {
        // Only body hits start at offset 0 of this viewer.
        if (node.getWhere() == ModelNodeHit.REQUEST_BODY || node.getWhere() == ModelNodeHit.RESPONSE_BODY) {
            return 0;
        }
        return null;
    }
    
    @Override
    public final int getPriority() {
        // Fixed priority of 90, compared with 80 for HeadersViewer.
        return 90;
    }

}
