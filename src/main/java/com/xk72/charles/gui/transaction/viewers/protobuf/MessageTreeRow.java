package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * A row of the message tree, as a table editor sees it.
 */
public interface MessageTreeRow {

    /**
     * The row's parent, or null for the root.
     */
    Object getParentRow();
}
