package com.xk72.charles.gui;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.validator.ValidatorTransaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.lib.ContentTypes;

/**
 * Names the icon of a node in the session's lists.
 */
public final class NodeIconNames {

    private NodeIconNames() {
    }

    /**
     * For a transaction: "failed", "inprogress" until it completes, then by the type of its
     * response "html", "image", "css", "script", "json", "xml" or "text". For a validation result:
     * "inprogress", "failed", "valid" or "invalid". Null for other nodes and other types.
     */
    public static String getIconName(ModelNode node) {
        // Validation results get only the four validation names.
        if (node instanceof ValidatorTransaction) {
            ValidatorTransaction v = (ValidatorTransaction) node;
            return !v.isComplete() ? "inprogress" : v.isFailed() ? "failed" : v.isValid() ? "valid" : "invalid";
        }
        if (!(node instanceof Transaction)) {
            return null;
        }
        Transaction t = (Transaction) node;
        // A failure wins over the status, so a failed transaction never shows as in progress.
        if (t.getException() != null || t.getStatus() == ProxyEventStatus.EXCEPTION) {
            return "failed";
        }
        // A null status falls through to the response type.
        if (t.getStatus() != null && t.getStatus() != ProxyEventStatus.COMPLETE) {
            return "inprogress";
        }
        // Tested in order: "image/svg+xml" gives "image", not "xml", and "application/xhtml+xml"
        // gives "html".
        String type = ContentTypes.getMimeType(t.getResponseHeader());
        if (type == null) {
            return null;
        } else if (type.equals("text/html") || type.equals("application/xhtml+xml")) {
            return "html";
        } else if (type.startsWith("image/")) {
            return "image";
        } else if (type.equals("text/css")) {
            return "css";
        } else if (type.contains("javascript") || type.equals("text/ecmascript")) {
            return "script";
        } else if (type.equals("application/json") || type.endsWith("+json")) {
            return "json";
        } else if (type.endsWith("/xml") || type.endsWith("+xml")) {
            return "xml";
        } else if (type.startsWith("text/")) {
            return "text";
        }
        return null;
    }
}
