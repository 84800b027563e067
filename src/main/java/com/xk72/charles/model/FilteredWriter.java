package com.xk72.charles.model;

/**
 * Chooses the nodes that are shown or written.
 */
public interface FilteredWriter {

    /**
     * True for a node that is to be shown or written.
     */
    boolean accept(ModelNode node);
}
