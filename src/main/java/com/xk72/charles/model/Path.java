package com.xk72.charles.model;

/**
 * A directory of a Host: its own name is one segment of the URL path.
 */
public class Path extends ModelNode {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Path(String name) {
        this.name = name;
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toUrlString() {
        return getParent().toUrlString() + "/" + name;
    }

    @Override
    public String toString() {
        return name;
    }
}
