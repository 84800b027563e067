package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

/**
 * A map field's node: the parent of rows with keys.
 */
public interface MapFieldNode {

    /**
     * The field of the map's keys.
     */
    Descriptors.FieldDescriptor getKeyField();

    /**
     * Makes the rows again after a key changed.
     */
    void rebuildRows();

    /**
     * Tells the node that the field of a row changed.
     */
    void onRowFieldChanged(Descriptors.FieldDescriptor field);
}
