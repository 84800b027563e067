package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * What the host drives on a viewer: show one side of a transaction, clear, apply a find hit, and
 * keep the scroll position per transaction.
 */
public interface cTQd {

    /**
     * Clears the view.
     */
    void sZNF();

    void wHZk(MouseListener l);

    /**
     * The component to put in the viewer's tab.
     */
    JComponent zINA();

    /**
     * Shows the side (flags as in lib.zWlo) of the transaction.
     */
    void sZNF(Transaction t, int flags);

    void sZNF(ModelNodeHit hit);

    /**
     * Restores the view position saved for the transaction.
     */
    void UTsu(Transaction t);

    /**
     * Saves the view position for the transaction.
     */
    void zINA(Transaction t);
}
