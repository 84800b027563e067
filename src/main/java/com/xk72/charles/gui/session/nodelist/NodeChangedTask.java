/*
 * A Runnable queued on the Swing event thread when a listed node changes. It looks up the node's
 * row at run time and signals a row change, doing nothing when indexOf returns a negative value.
 */
package com.xk72.charles.gui.session.nodelist;

import com.xk72.charles.model.ModelNode;

final class NodeChangedTask implements Runnable {

    private ModelNode node;
    private NodeListModel model;

    NodeChangedTask(NodeListModel model, ModelNode node) {
        this.model = model;
        this.node = node;
    }

    public final void run() {
        
        // The node may no longer be in the list
        final int row;
        if ((row = this.model.indexOf(this.node)) >= 0) {
            this.model.rowChanged(row);
        }
    }
}
