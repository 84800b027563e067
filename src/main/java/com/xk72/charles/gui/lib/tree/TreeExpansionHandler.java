package com.xk72.charles.gui.lib.tree;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

/**
 * Expanding a node whose only child has children of its own expands that child too, so a chain of
 * single nodes opens in one step.
 */
public class TreeExpansionHandler implements TreeExpansionListener {

    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        JTree tree = (JTree) event.getSource();
        TreePath path = event.getPath();
        Object node = path.getLastPathComponent();
        if (tree.getModel().getChildCount(node) == 1) {
            Object child = tree.getModel().getChild(node, 0);
            if (!tree.getModel().isLeaf(child)) {
                tree.expandPath(path.pathByAddingChild(child));
            }
        }
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
    }
}
