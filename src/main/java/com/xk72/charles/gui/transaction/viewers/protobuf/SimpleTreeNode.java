/*
 * Builds a node's children lazily. The first getChildren() call after construction, or after
 * invalidate(), makes a fresh list and runs the subclass's init(), which fills it through add().
 * Later calls reuse that list until the next invalidate().
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import java.util.ArrayList;
import java.util.List;

/**
 * A node whose children are made once by init(), through add(), and made again after
 * invalidate().
 */
public abstract class SimpleTreeNode extends MessageTreeNode {

    private List<MessageTreeNode> nodes;

    protected SimpleTreeNode(MessageTreeTableModel model, MessageTreeNode parent, String id) {
        super(model, parent, id);
    }

    /**
     * Usable only while init() runs from getChildren(); before the first build or after
     * invalidate() the list is null.
     */
    protected final void add(MessageTreeNode node) {
        nodes.add(node);
    }

    protected final void invalidate() {
        nodes = null;
    }

    @Override
    protected MessageTreeNode[] getChildren() {
        if (nodes == null) {
            nodes = new ArrayList<>();
            init();
        }
        return nodes.toArray(MessageTreeTableModel.EMPTY_NODES);
    }

    @Override
    public int getChildCount() {
        return getChildren().length;
    }

    @Override
    public boolean isLeaf() {
        return getChildCount() == 0;
    }
}
