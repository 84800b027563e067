package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

/**
 * A node that holds fields of a message and is told when one of them changed.
 */
public interface ParentMessageNode {

    /**
     * MessageFieldNode responds by rebuilding its message from the children's values.
     */
    void onFieldChanged(Descriptors.FieldDescriptor field);
}
