package com.xk72.charles.model;

/**
 * A visitor of the nodes that the user selected.
 */
public abstract class ModelNodeListener extends ModelVisitor {
}
