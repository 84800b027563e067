package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;

/**
 * Gives the transaction an action works on, asked each time the action runs.
 */
public interface TransactionProvider {
    /**
     * May return null; ViewAsTypeMenu then disables its items and ignores clicks.
     */
    Transaction getTransaction();
}
