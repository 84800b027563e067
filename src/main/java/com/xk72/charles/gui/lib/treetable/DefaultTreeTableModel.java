package com.xk72.charles.gui.lib.treetable;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree table model over DefaultTreeTableNodes: the first column is the tree of names, the
 * second the nodes' values.
 */
public class DefaultTreeTableModel extends AbstractTreeTableModel {

    private final List<String> columns = new ArrayList<>();

    public DefaultTreeTableModel(Object root) {
        super(root);
    }

    /**
     * Adds a column with the name: the first added is the tree column.
     */
    public void addColumn(String name) {
        columns.add(name);
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        return columns.get(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 0 ? TreeTableModel.class : Object.class;
    }

    @Override
    public Object getValueAt(Object node, int column) {
        return column == 0 ? node : ((DefaultTreeTableNode) node).getValue();
    }

    @Override
    public Object getChild(Object parent, int index) {
        return ((DefaultTreeTableNode) parent).children.get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((DefaultTreeTableNode) parent).children.size();
    }
}
