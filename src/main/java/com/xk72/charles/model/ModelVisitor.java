/*
 * Walks a model tree for subclasses. Visits to hosts, paths, sessions and validator sessions are
 * final and recurse into each child by calling its accept. Visits to the three transaction kinds
 * do nothing until a subclass overrides them. A walk starts with visitAll, and the real work goes
 * in the overridden leaf visits.
 */
package com.xk72.charles.model;

import com.xk72.charles.validator.ValidatorSession;
import com.xk72.charles.validator.ValidatorTransaction;

public abstract class ModelVisitor implements ModelNodeVisitor {

    /* (non-Javadoc)
     * @see com.xk72.charles.model.ModelNodeVisitor#visit(com.xk72.charles.model.Host)
     */
    @Override
    public final void visit(Host node) {
        visitNode(node);
    }

    /* (non-Javadoc)
     * @see com.xk72.charles.model.ModelNodeVisitor#visit(com.xk72.charles.model.Path)
     */
    @Override
    public final void visit(Path node) {
        visitNode(node);
    }

    /* (non-Javadoc)
     * @see com.xk72.charles.model.ModelNodeVisitor#visit(com.xk72.charles.model.Session)
     */
    @Override
    public final void visit(Session node) {
        visitNode(node);
    }

    /* (non-Javadoc)
     * @see com.xk72.charles.model.ModelNodeVisitor#visit(com.xk72.charles.model.Transaction)
     */
    @Override
    public void visit(Transaction node) {
        // Do nothing
    }

    /* (non-Javadoc)
     * @see com.xk72.charles.model.ModelNodeVisitor#visit(com.xk72.charles.model.EditableTransaction)
     */
    @Override
    public void visit(EditableTransaction node) {
        // Do nothing
    }

    /* (non-Javadoc)
     * @see com.xk72.charles.model.ModelNodeVisitor#visit(com.xk72.charles.validator.ValidatorSession)
     */
    @Override
    public final void visit(ValidatorSession node) {
        visitNode(node);
    }

    /* (non-Javadoc)
     * @see com.xk72.charles.model.ModelNodeVisitor#visit(com.xk72.charles.validator.ValidatorTransaction)
     */
    @Override
    public void visit(ValidatorTransaction node) {
        // Do nothing
    }

    /*--------------------------------------------------------------
     * Helpers
     */

    private void visitNode(ModelNode node) {
        // Holding the node's lock while iterating blocks any other code that locks the node from
        // changing its children mid-walk; nested visits take each child's lock in turn, parent
        // before child.
        synchronized (node) {
            for (ModelNode child : node.getChildren()) {
                child.accept(this);
            }
        }
    }

    /**
     * Calls accept on each given node so the overload for its type runs, starting a separate walk
     * from each; an empty array visits nothing.
     */
    protected final void visitAll(ModelNode[] nodes) {
        for (ModelNode node : nodes) {
            node.accept(this);
        }
    }

}
