package com.xk72.charles.model;

/**
 * The transactions to one scheme, host and port, named like "http://example.com:8080".
 */
public class Host extends ModelNode {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Host(String name) {
        this.name = name;
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toUrlString() {
        // The name is also the URL prefix of every Path below. Session finds a Host by comparing
        // it with toString.
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
