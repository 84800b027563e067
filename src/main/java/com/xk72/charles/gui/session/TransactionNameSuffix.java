package com.xk72.charles.gui.session;

import com.xk72.charles.model.Transaction;

/**
 * What is shown after a transaction's name to tell it apart from a plain GET of the same name.
 */
public final class TransactionNameSuffix {

    private TransactionNameSuffix() {
    }

    /**
     * The request method when it is not GET, e.g. "POST"; null for GET or an unknown method.
     */
    public static Object getNameSuffix(Transaction transaction) {
        String method = transaction.getMethod();
        // The comparison is case-sensitive, so "get" in lower case is returned as a suffix.
        return method != null && !method.equals("GET") ? method : null;
    }
}
