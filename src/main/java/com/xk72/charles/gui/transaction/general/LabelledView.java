/*
 * Wraps another view so it appears under a title given at construction, and forwards nodes, a
 * single transaction and clear to that view, which fills the centre of this panel.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;

/**
 * Another view under a tab title of its own.
 */
public class LabelledView extends TransactionView {

    private final String title;
    private final TransactionView view;

    public LabelledView(String title, TransactionView view) {
        this.title = title;
        this.view = view;
        add(view, BorderLayout.CENTER);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        view.setNodes(nodes);
    }

    @Override
    public void showTransaction(Transaction t) {
        view.showTransaction(t);
    }

    /**
     * Clear goes to the wrapped view instead of the base clear, whose removeAll would take the
     * wrapped view out of this panel.
     */
    @Override
    public void clear() {
        view.clear();
    }
}
