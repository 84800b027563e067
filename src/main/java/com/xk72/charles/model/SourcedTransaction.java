package com.xk72.charles.model;

/**
 * A node made from a recorded transaction.
 */
public interface SourcedTransaction {

    /**
     * The recorded transaction this node was made from.
     */
    Transaction getSource();
}
