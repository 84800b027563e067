package com.xk72.charles.model;

import java.util.EventListener;

/**
 * Told of the nodes added or removed anywhere below the node it listens to, and of changes to them;
 * the event's subject is that node.
 */
public interface ModelDescendantListener extends EventListener {

    void modelDescendantAdded(ModelEvent e);

    void modelDescendantRemoved(ModelEvent e);

    /**
     * For a change, the event's source and subject are both the node that changed.
     */
    void modelDescendantChanged(ModelEvent e);
}
