package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

import java.io.IOException;

/**
 * A row holding a field value that can be edited, and, under a map field (friH), its key too.
 */
public interface JfKG extends eEjK {

    /**
     * Whether the row's key can be edited.
     */
    boolean HvaO();

    /**
     * Sets the key, given as text.
     */
    void wHZk(String key);

    Descriptors.FieldDescriptor zxid();

    /**
     * Sets the value from text as the field's type reads it: a number, true or false, an enum
     * value's name or number, or escaped bytes.
     */
    void sZNF(String value) throws IOException;
}
