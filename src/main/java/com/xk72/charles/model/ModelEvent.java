package com.xk72.charles.model;

import java.util.EventObject;

/**
 * A change to a node of the session tree; the source is the node that changed.
 */
public class ModelEvent extends EventObject {

    private final ModelNode subject;

    public ModelEvent(ModelNode source) {
        // For a change event, the source and the subject are the same node.
        this(source, source);
    }

    /**
     * @param subject the node added or removed below the source
     */
    public ModelEvent(ModelNode source, ModelNode subject) {
        // EventObject throws IllegalArgumentException for a null source.
        super(source);
        this.subject = subject;
    }

    /**
     * The node added or removed; for a change, the node that changed.
     */
    public ModelNode getSubject() {
        return subject;
    }
}
