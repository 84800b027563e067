package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * A row of the message tree: a label, a type, a value and children.
 */
public abstract class MessageTreeNode implements MessageTreeRow {

    protected final MessageTreeTableModel model;
    protected final MessageTreeNode parent;
    protected final String id;

    /**
     * The id is the node's path, e.g. "Order.items". The parent is null only for the root.
     */
    protected MessageTreeNode(MessageTreeTableModel model, MessageTreeNode parent, String id) {
        this.model = model;
        this.parent = parent;
        this.id = id;
    }

    /**
     * Makes the children; called on first use.
     */
    public abstract void init();

    public abstract String getLabel();

    public abstract Object getValue();

    /**
     * The value in full, as the double-click popup shows it.
     */
    public abstract String getTooltip();

    public abstract boolean isLeaf();

    public abstract int getChildCount();

    protected abstract MessageTreeNode[] getChildren();

    public String getType() {
        // Empty unless a subclass names a type, as message nodes do.
        return "";
    }

    @Override
    public Object getParentRow() {
        return parent;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
