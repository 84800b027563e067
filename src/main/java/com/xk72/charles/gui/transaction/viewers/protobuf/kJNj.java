package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

/**
 * A map entry row whose key can be edited.
 */
public interface kJNj extends eEjK {

    /**
     * Whether the key can be edited.
     */
    boolean CINb();

    void wHZk(String key);

    Descriptors.FieldDescriptor zxid();
}
