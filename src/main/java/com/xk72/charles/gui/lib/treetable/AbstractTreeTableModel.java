package com.xk72.charles.gui.lib.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base of the tree table models: keeps the root and the listeners. Only the tree column is
 * editable, so that the tree gets its expand and collapse clicks.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {

    /**
     * The root node.
     */
    protected Object root;
    private final EventListenerList listeners = new EventListenerList();

    public AbstractTreeTableModel(Object root) {
        this.root = root;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        for (int i = 0; i < getChildCount(parent); i++) {
            if (getChild(parent, i).equals(child)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    /**
     * Tells the listeners that the children were inserted at the indices under the node at the
     * end of the path.
     */
    protected void fireTreeNodesInserted(Object source, Object[] path, int[] indices, Object[] children) {
        TreeModelEvent e = new TreeModelEvent(source, path, indices, children);
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeNodesInserted(e);
        }
    }

    /**
     * Tells the listeners that the children were removed from the indices under the node at the
     * end of the path.
     */
    protected void fireTreeNodesRemoved(Object source, Object[] path, int[] indices, Object[] children) {
        TreeModelEvent e = new TreeModelEvent(source, path, indices, children);
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeNodesRemoved(e);
        }
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        return getColumnClass(column) == TreeTableModel.class;
    }

    @Override
    public void setValueAt(Object value, Object node, int column) {
    }
}
