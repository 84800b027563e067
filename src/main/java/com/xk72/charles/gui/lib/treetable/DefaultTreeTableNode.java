package com.xk72.charles.gui.lib.treetable;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a DefaultTreeTableModel: a name in the tree column, a value in the next, and children.
 */
public class DefaultTreeTableNode {

    private final Object name;
    private Object value;
    final List<DefaultTreeTableNode> children = new ArrayList<>();

    public DefaultTreeTableNode(Object name) {
        this(name, null);
    }

    public DefaultTreeTableNode(Object name, Object value) {
        this.name = name;
        this.value = value;
    }

    public void add(DefaultTreeTableNode child) {
        children.add(child);
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
