package com.xk72.charles.model;

/**
 * The recorded traffic: a Host node for each scheme, host and port, Path nodes below it for each
 * directory, and the transactions in the Path of their URL.
 */
public class Session extends ModelNode {

    private static final long serialVersionUID = 1L;

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toUrlString() {
        return "";
    }

    public void addTransaction(Transaction transaction) {
        makePathFor(transaction).addChild(transaction);
    }

    /**
     * Adds a transaction that the user composed or is editing, in the path of its URL.
     */
    public void addEditableTransaction(EditableTransaction transaction) {
        addTransaction(transaction);
    }

    /**
     * The node that the transaction belongs in, made if missing.
     */
    public synchronized ModelNode makePathFor(Transaction transaction) {
        String hostName = transaction.getProtocol() + "://" + transaction.getHost()
                + (transaction.getPort() != -1 ? ":" + transaction.getPort() : "");
        ModelNode node = findOrAdd(this, hostName, true);
        String path = transaction.getPath();
        if (path != null) {
            // A limit of -1 keeps a trailing empty string. "/a/b/" gives "", "a", "b", "", so a
            // and b are directories. "/a/b" gives "", "a", "b", so only a is. Segment 0 is always
            // the empty string before the leading slash.
            String[] segments = path.split("/", -1);
            // the last segment names the resource itself, not a directory
            for (int i = 1; i < segments.length - 1; i++) {
                // An empty segment, as in "/a//b", makes a Path named "".
                node = findOrAdd(node, segments[i], false);
            }
        }
        return node;
    }

    private static ModelNode findOrAdd(ModelNode parent, String name, boolean host) {
        synchronized (parent) {
            for (ModelNode child : parent.getChildren()) {
                // A Host and a Path never match each other, even when their names are equal.
                if ((host ? child instanceof Host : child instanceof Path) && child.toString().equals(name)) {
                    return child;
                }
            }
        }
        // The node is added outside the parent's lock. makePathFor holds the session's lock, so
        // two of its callers can't add the same name at once.
        ModelNode child = host ? new Host(name) : new Path(name);
        parent.addChild(child);
        return child;
    }
}
