package com.xk72.charles.gui.session.nodelist;

import com.xk72.charles.model.ModelNode;

/**
 * Queued with invokeLater when a node is added below the session. A node that is listed already
 * stays listed once.
 */
final class AddNodeTask implements Runnable {

    private ModelNode node;
    private NodeListModel model;

    AddNodeTask(NodeListModel model, ModelNode node) {
        this.model = model;
        this.node = node;
    }

    public final void run() {
        // Runs on the event dispatch thread because it is queued with invokeLater. addNode keeps a
        // node from being listed twice.
        this.model.addNode(this.node);
    }
}
