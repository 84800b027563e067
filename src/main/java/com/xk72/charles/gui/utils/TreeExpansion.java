/*
 * Expands or collapses JTree paths recursively, snapshots and restores expansion by row, and maps
 * paths or rows from one tree to another. All recursive work goes through applyExpansionRecursive,
 * which walks the model depth-first up to a depth limit and then expands or collapses each path
 * its filter accepts. linkExpansion attaches a listener to each tree that refers to the other
 * tree.
 */
package com.xk72.charles.gui.utils;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public final class TreeExpansion {

    /**
     * Default filter: every path is acted on.
     */
    private static final TreePathFilter ACCEPT_ALL = path -> true;

    public static void expandAll(final JTree tree) {
        // Integer.MAX_VALUE as the depth limit reaches every level.
        expandTree(tree, true, Integer.MAX_VALUE, ACCEPT_ALL);
    }

    public static void expandFirstLevel(final JTree tree) {
        // With a limit of 1 the root's children are visited with 0 left, so they are expanded but
        // their own children are not visited; the root is expanded last.
        expandTree(tree, true, 1, ACCEPT_ALL);
    }

    private static void expandTree(final JTree tree, final boolean expand, final int levelsSkipped, final TreePathFilter filter) {
        applyExpansionToPath(tree, new TreePath(tree.getModel().getRoot()), true, levelsSkipped, filter);
    }

    public static void setPathExpanded(final JTree tree, final TreePath path, final boolean expand) {
        applyExpansionToPath(tree, path, expand, Integer.MAX_VALUE, ACCEPT_ALL);
    }

    private static void applyExpansionToPath(final JTree tree, final TreePath path, final boolean expand, final int levelsSkipped, final TreePathFilter filter) {
        // A new visited set per call, so separate calls share no state.
        applyExpansionRecursive(tree, path, expand, levelsSkipped, filter, new HashSet<>());
    }

    private static void applyExpansionRecursive(final JTree tree, final TreePath path, final boolean expand, final int levelsSkipped, final TreePathFilter filter, final Set<Object> visited) {
        // levelsSkipped counts the remaining depth; at 0 this path is acted on without visiting
        // its children.
        if (levelsSkipped > 0) {
            Object parent = path.getLastPathComponent();
            // Skips any node already seen, so a node reachable twice, or a cycle in the model, is
            // walked only once.
            if (!visited.contains(parent)) {
                visited.add(parent);
                TreeModel model = tree.getModel();
                if (model.getChildCount(parent) >= 0) {
                    int childCount = model.getChildCount(parent);
                    for (int i = 0; i < childCount; ++i) {
                        applyExpansionRecursive(tree, path.pathByAddingChild(model.getChild(parent, i)), expand, levelsSkipped - 1, filter, visited);
                    }
                }
            }
        }
        // Post-order: children are handled before their parent. The filter decides only this path;
        // its children were recursed into regardless.
        if (filter.accept(path)) {
            if (expand) {
                tree.expandPath(path);
            } else {
                tree.collapsePath(path);
            }
        }
    }

    public static boolean[] getExpandedRows(final JTree tree) {
        int rowCount = tree.getRowCount();
        boolean[] rowStates = new boolean[rowCount];
        for (int i = 0; i < rowCount; i++) {
            // Indexed by visible row, so the snapshot describes only the row layout at this
            // moment.
            rowStates[i] = tree.isExpanded(i);
        }
        return rowStates;
    }

    public static void setExpandedRows(final boolean[] rows, final JTree tree) {
        // Forward order matters: expanding row i inserts its children below it, so later indices
        // line up with the rows as captured, provided the tree holds the same nodes.
        for (int i = 0; i < rows.length; i++) {
            if (rows[i]) {
                tree.expandRow(i);
            } else {
                tree.collapseRow(i);
            }
        }
    }

    public static TreePath mapPath(final TreePath sourcePath, final JTree from, final JTree to) {
        // Maps by child position, not identity: root → child 2 → child 0 in from becomes to's root
        // → its child 2 → that node's child 0.
        Object[] originalPath = sourcePath.getPath();
        Object[] mappedPath = new Object[originalPath.length];

        // Assumes a non-empty path; its first element is replaced by to's root.
        mappedPath[0] = to.getModel().getRoot();

        for (int i = 1; i < originalPath.length; i++) {
            int childIndex = from.getModel().getIndexOfChild(originalPath[i - 1], originalPath[i]);
            // Null when a node is not a child of its predecessor in from's model, or when to's
            // model has no child at that position.
            if (childIndex == -1) {
                return null;
            }

            Object mappedNode = to.getModel().getChild(mappedPath[i - 1], childIndex);
            if (mappedNode == null) {
                return null;
            }

            mappedPath[i] = mappedNode;
        }

        return new TreePath(mappedPath);
    }

    public static TreePath mapRow(final TreePath path, final JTree from, final JTree to) {
        // Maps by visible row number, so it relies on both trees showing the same rows; null when
        // the path is not visible in from.
        int row = from.getRowForPath(path);
        if (row != -1) {
            return to.getPathForRow(row);
        }
        return null;
    }

    public static void linkExpansion(final JTree tree1, final JTree tree2, final boolean includeSiblings) {
        // One listener per direction, each given its own tree first and the other tree second.
        tree1.addTreeExpansionListener(new TreeSyncListener(includeSiblings, tree1, tree2));
        tree2.addTreeExpansionListener(new TreeSyncListenerAlt(includeSiblings, tree2, tree1));
    }
}
