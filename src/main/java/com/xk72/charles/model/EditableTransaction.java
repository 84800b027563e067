package com.xk72.charles.model;

/**
 * A transaction that the user composes or edits before it is sent.
 */
public class EditableTransaction extends Transaction {

    private static final long serialVersionUID = 1L;

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visit(this);
    }
}
