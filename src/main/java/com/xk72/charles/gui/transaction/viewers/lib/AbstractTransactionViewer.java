package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.lib.ContentTypes;

/**
 * Root of the transaction viewers, with the lookups of one side of a transaction. The side is
 * given as flags: bit 1 set means the request, clear means the response.
 */
public abstract class AbstractTransactionViewer {

    /**
     * The header fields of the side, or null when that side has none yet.
     */
    public static Fields getHeaderFields(Transaction t, int flags) {
        // Only bit 1 matters here, so flags 3 and 1 both give the request header, and 0 and 2 both
        // give the response header.
        return (flags & 1) != 0 ? t.getRequestHeader() : t.getResponseHeader();
    }

    /**
     * The MIME type of the side's Content-Type, lower case and without parameters, or null.
     */
    public static String getContentMimeType(Transaction t, int flags) {
        return ContentTypes.getMimeType(getHeaderFields(t, flags));
    }
}
