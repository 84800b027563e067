package com.xk72.charles.model;

import java.util.EventObject;

/**
 * A change to a node of the session tree; the source is the node that changed.
 */
public class ModelEvent extends EventObject {

    public ModelEvent(ModelNode source) {
        super(source);
    }
}
