/*
 * A Runnable queued on the Swing event thread when a node leaves the session. It asks the model to
 * remove the node, which does nothing if the node is not listed.
 */
package com.xk72.charles.gui.session.nodelist;

import com.xk72.charles.model.ModelNode;

final class RemoveNodeTask implements Runnable {

    private ModelNode node;
    private NodeListModel model;

    RemoveNodeTask(NodeListModel model, ModelNode node) {
        this.model = model;
        this.node = node;
    }

    public final void run() {
        this.model.removeNode(this.node);
    }
}
