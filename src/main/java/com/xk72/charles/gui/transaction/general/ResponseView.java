/*
 * Reuses the request table with response columns, filling Status, URL, Content-Type and Size from
 * the response side of each transaction.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.model.Transaction;

/**
 * The response side of the transactions below the nodes: one row each.
 */
public class ResponseView extends RequestView {

    public ResponseView() {
        super(new String[] { "Status", "URL", "Content-Type", "Size" });
    }

    @Override
    public String getTitle() {
        return "Response";
    }

    @Override
    Object valueAt(Transaction t, int column) {
        switch (column) {
            case 0:
                // A positive response code is shown as a number; zero or less falls back to the
                // transaction's status.
                return t.getResponseStatus() > 0 ? Integer.valueOf(t.getResponseStatus()) : t.getStatus();
            case 1:
                return t.toUrlString();
            case 2:
                return t.getResponseHeader() != null ? t.getResponseHeader().getField("Content-Type") : null;
            default:
                return t.getTotalResponseSize();
        }
    }
}
