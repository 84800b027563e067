package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * What the host drives on a viewer: show one side of a transaction, clear, apply a find hit, and
 * keep the scroll position per transaction.
 */
public interface TransactionContentViewer {

    /**
     * Clears the view.
     */
    void clearView();

    void addPanelMouseListener(MouseListener l);

    /**
     * The component to put in the viewer's tab.
     */
    JComponent getTabComponent();

    /**
     * Shows the side (flags as in lib.AbstractTransactionViewer) of the transaction.
     */
    void showSide(Transaction t, int flags);

    /**
     * Applies a find hit to the side this viewer shows.
     */
    void showHit(ModelNodeHit hit);

    /**
     * Restores the view position saved for the transaction.
     */
    void restoreViewPosition(Transaction t);

    /**
     * Saves the view position for the transaction.
     */
    void saveViewPosition(Transaction t);
}
