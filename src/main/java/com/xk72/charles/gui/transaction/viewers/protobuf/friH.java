package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

/**
 * A map field's node: the parent of rows with keys.
 */
public interface friH {

    /**
     * The field of the map's keys.
     */
    Descriptors.FieldDescriptor MgAA();

    /**
     * Makes the rows again after a key changed.
     */
    void HvaO();

    /**
     * Tells the node that the field of a row changed.
     */
    void wHZk(Descriptors.FieldDescriptor field);
}
