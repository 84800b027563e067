package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.ContentTypeLookup;
import com.xk72.charles.gui.transaction.viewers.lib.ContentViewer;
import com.xk72.charles.model.Transaction;

public abstract class AMFContentViewer extends ContentViewer {

    @Override
    public final TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.AMF;
    }

    @Override
    public boolean matches(Transaction transaction, int v) {
        String type;
        // Only the two AMF MIME types match; a part of the transaction with no MIME type never
        // matches.
        if ((type = ContentTypeLookup.getMimeType(transaction, v)) != null &&
                (type.equals("application/x-amf") || type.equals("application/x-amf3-object"))
        ) return true;
        return false;
    }

}
