/*
 * Shows a JavaScript body as formatted, syntax-highlighted text through a SyntaxTextViewer
 * delegate. canView needs a MIME type that CharsetUtils judges to be JavaScript plus a body.
 * createViewer decodes the body text, pretty-prints it and hands it to createTextViewer as
 * text/javascript. The public constructor builds a read-only viewer, and subclasses can pass true
 * to get an editable delegate.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.model.Transaction;
import com.xk72.util.format.FormatterException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaScriptBodyViewer extends DelegatingBodyViewer {
    private static final Logger LOGGER = LoggerFactory.getLogger(JavaScriptBodyViewer.class);

    public JavaScriptBodyViewer() {
        this(false);
    }
    
    protected JavaScriptBodyViewer(boolean editable) {
        super(new com.xk72.charles.gui.transaction.viewers.syntax.SyntaxTextViewer(editable));
    }

    @Override
    public final ViewerContentType getViewerContentType() {
        return ViewerContentType.JAVASCRIPT;
    }
    
    @Override
    public final String getTitle() {
        return "JavaScript";
    }
    
    @Override
    public final boolean canView(Transaction transaction, int contentBufferType) {
        String contentType = com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer.getContentMimeType(transaction, contentBufferType);
        if (com.xk72.proxy.lib.CharsetUtils.isJavaScript(contentType) && hasBody(transaction, contentBufferType)) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    protected ViewContent createViewer(Transaction transaction, int contentBufferType) {
        String js = getDecodedText(transaction, contentBufferType);
        if (js != null) {
            try {
                // On a formatting failure js keeps the decoded text, so the unformatted source is
                // still shown after the warning is logged.
                js = com.xk72.util.format.JavaScriptFormatter.format(js);
            } catch (FormatterException e) {
                LOGGER.warn("Failed to format JavaScript", e);
            }
            return createTextViewer(js, "text/javascript");
        }
        // Null when the body cannot be decoded to text.
        return null;
    }
    
}
