/*
 * Base for AMF viewers: reports the AMF content type and accepts a transaction only when its
 * content MIME type for the given flags is exactly one of two AMF types.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer;
import com.xk72.charles.model.Transaction;

public abstract class AMFContentViewer extends AbstractTransactionTabViewer {

    @Override
    public final ViewerContentType getViewerContentType() {
        return ViewerContentType.AMF;
    }

    @Override
    public boolean canView(Transaction transaction, int flags) {
        String type;
        // A null MIME type means there is no content to check, so the result is false.
        if ((type = getContentMimeType(transaction, flags)) != null &&
                (type.equals("application/x-amf") || type.equals("application/x-amf3-object"))
        ) return true;
        return false;
    }

}
