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

    /**
     * The directory's path from its host: "/a/b" for Path "b" under Path "a".
     */
    public String getPathName() {
        // The recursion stops at the first parent that is not a Path. The Host adds nothing to the
        // path.
        return (getParent() instanceof Path ? ((Path) getParent()).getPathName() : "") + "/" + name;
    }

    /**
     * The host that the directory is on.
     */
    public Host getHost() {
        ModelNode node = getParent();
        // A Path that is not below any Host reaches a null parent and throws NullPointerException.
        while (!(node instanceof Host)) {
            node = node.getParent();
        }
        return (Host) node;
    }

    @Override
    public String toUrlString() {
        // Throws NullPointerException once the Path has been removed from its parent.
        return getParent().toUrlString() + "/" + name;
    }

    @Override
    public String toString() {
        return name;
    }
}
