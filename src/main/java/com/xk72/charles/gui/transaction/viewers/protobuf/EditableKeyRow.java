package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

/**
 * A map entry row whose key can be edited.
 */
public interface EditableKeyRow extends MessageTreeRow {

    /**
     * Whether the key can be edited.
     */
    boolean hasEditableKey();

    /**
     * Sets the key, given as text, as in EditableFieldRow.
     */
    void setKeyText(String key);

    Descriptors.FieldDescriptor getFieldDescriptor();
}
