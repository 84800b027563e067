package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.lib.ContentTypes;

import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Base of the body and header viewers that the host lists: a title, whether it can view a side of
 * a transaction, and the view it makes of it, built on the load thread.
 */
public abstract class AbstractTransactionTabViewer extends AbstractScrollPaneTransactionViewer {

    public abstract String getTitle();

    /**
     * The side is picked by bit 1 of flags, as in AbstractTransactionViewer: set means the
     * request, clear means the response.
     */
    public abstract boolean canView(Transaction t, int flags);

    /**
     * The view of the side, or null for nothing to show.
     */
    protected abstract ViewContent createViewer(Transaction t, int flags);

    /**
     * The host selects the tab of the highest priority when the last selected one is not offered.
     */
    public int getPriority() {
        // Every tab viewer ties at 100 unless it overrides this.
        return 100;
    }

    public void addListener(MouseListener l) {
        addPanelMouseListener(l);
    }

    /**
     * Where in this viewer's text the hit's offsets count from, or null when the hit is not in
     * what this viewer shows.
     */
    public Integer getSearchOffset(ModelNodeHit hit) {
        return null;
    }

    public void selectHit(ModelNodeHit hit) {
    }

    /**
     * The type a viewer mapping or a view-as choice names to pick this viewer, or null.
     */
    public ViewerContentType getViewerContentType() {
        return null;
    }

    @Override
    protected final ViewContent createContent(Transaction t, int flags) {
        // Final, so every tab viewer builds its view through createViewer. LoadTask calls this off
        // the event thread and turns any exception into error content.
        return createViewer(t, flags);
    }

    @Override
    protected void onHit(ModelNodeHit hit) {
        selectHit(hit);
    }

    /**
     * Writes what was edited in the viewer back into the transaction it shows; false if that can't
     * be done, told to the user unless supressErrors. A viewer that edits nothing has nothing to
     * write.
     */
    public boolean saveEdits(boolean supressErrors) {
        return true;
    }

    /**
     * Sets the body of the side, which is no longer encoded, so the header loses its
     * Content-Encoding; a Content-Length follows the new length.
     */
    protected void setBody(Transaction t, int flags, byte[] body) {
        // Content-Encoding is dropped because the body given is plain bytes. Content-Length is
        // replaced only when present, so a header without one doesn't gain one. Removing before
        // adding leaves a single value; a 42-byte body gives "42" and a null body gives "0".
        Fields fields = AbstractTransactionViewer.getHeaderFields(t, flags);
        if (fields != null) {
            fields.removeField("Content-Encoding");
            if (fields.getField("Content-Length") != null) {
                fields.removeField("Content-Length");
                fields.addField("Content-Length", String.valueOf(body != null ? body.length : 0));
            }
        }
        if ((flags & 1) != 0) {
            t.setRequestBody(body);
            // The size follows the new body: its length, or 0 for null.
            t.setRequestSize(body != null ? body.length : 0);
        } else {
            t.setResponseBody(body);
            t.setResponseSize(body != null ? body.length : 0);
        }
    }

    /**
     * Sets the body of the side to the text, in the charset of the side's Content-Type.
     */
    protected void setBodyText(Transaction t, int flags, String text) {
        setBody(t, flags, ContentTypes.getBytes(ContentTypes.getCharset(AbstractTransactionViewer.getHeaderFields(t, flags)), text));
    }

    /**
     * The body of the side with its Content-Encoding undone, or null.
     */
    protected byte[] getDecodedBody(Transaction t, int flags) {
        try {
            // Decoding errors leave as unchecked. LoadTask unwraps them for the error content, and
            // getDecodedStream turns them back into an IOException.
            return (flags & 1) != 0 ? t.getDecodedRequestBody() : t.getDecodedResponseBody();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Whether the side has a body that is not empty.
     */
    protected boolean hasBody(Transaction t, int flags) {
        // Looks at the raw body, so nothing is decoded. A null body and a zero-length body both
        // count as no body.
        byte[] body = (flags & 1) != 0 ? t.getRequestBody() : t.getResponseBody();
        return body != null && body.length > 0;
    }

    /**
     * The body as text in the charset of the side's Content-Type, or null.
     */
    protected String getDecodedText(Transaction t, int flags) {
        byte[] bytes = getDecodedBody(t, flags);
        return bytes != null ? ContentTypes.decodeText(ContentTypes.getCharset(AbstractTransactionViewer.getHeaderFields(t, flags)), bytes) : null;
    }

    /**
     * The body of the side as a stream, or null when there is no body. The Content-Encoding is
     * undone on the first read, so asking whether there is a body doesn't decode it.
     */
    protected InputStream getDecodedStream(Transaction t, int flags) {
        // Tests only the raw body, so an empty body still gives a stream.
        if (((flags & 1) != 0 ? t.getRequestBody() : t.getResponseBody()) == null) {
            return null;
        }
        return new InputStream() {
            private InputStream in;

            private InputStream in() throws IOException {
                if (in == null) {
                    // Decoded once on the first read and kept, so later reads continue through the
                    // same bytes.
                    try {
                        in = new ByteArrayInputStream(getDecodedBody(t, flags));
                    } catch (UncheckedIOException e) {
                        // Readers of the stream get the IOException itself, not the unchecked
                        // wrapper.
                        throw e.getCause();
                    }
                }
                return in;
            }

            @Override
            public int read() throws IOException {
                return in().read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return in().read(b, off, len);
            }
        };
    }
}
