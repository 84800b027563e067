package com.xk72.charles.gui.transaction;

import com.xk72.charles.model.Transaction;

import java.awt.Component;

/**
 * Edits a side of a transaction in a component.
 */
public interface TransactionEditor {

    /**
     * The component where the editor shows the side; display, isValid and reset all act on what it
     * holds.
     */
    Component getComponent();

    /**
     * Shows the side (flags as in viewers.lib.AbstractTransactionViewer) of the transaction for editing.
     */
    void display(Transaction transaction, int flags);

    /**
     * Checks what was typed and writes it into the transaction; false, after telling the user
     * why, if it can't be.
     */
    boolean isValid();

    /**
     * Shows nothing.
     */
    void reset();
}
