package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

import java.io.IOException;

/**
 * A row holding a field value that can be edited, and, under a map field (MapFieldNode), its key too.
 */
public interface EditableFieldRow extends MessageTreeRow {

    /**
     * Whether the row's key can be edited.
     */
    boolean hasEditableKey();

    /**
     * Sets the key, given as text.
     */
    void setKeyText(String key);

    /**
     * The field of the row's value; its type decides how setValueText reads the text.
     */
    Descriptors.FieldDescriptor getFieldDescriptor();

    /**
     * Sets the value from text as the field's type reads it: a number, true or false, an enum
     * value's name or number, or escaped bytes.
     */
    void setValueText(String value) throws IOException;
}
