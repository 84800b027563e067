package com.xk72.charles.model;

import com.xk72.charles.validator.ValidatorSession;
import com.xk72.charles.validator.ValidatorTransaction;

/**
 * A visitor of the session tree: one method per kind of node.
 */
public interface ModelNodeVisitor {

    void visit(Host node);

    void visit(Path node);

    void visit(Session node);

    void visit(Transaction node);

    /**
     * Overloads are picked by static type. An EditableTransaction passed as a Transaction reaches
     * visit(Transaction).
     */
    void visit(EditableTransaction node);

    void visit(ValidatorSession node);

    void visit(ValidatorTransaction node);
}
