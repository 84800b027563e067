package com.xk72.charles.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Expands each of the given tree paths and everything below them.
 */
public class ExpandPathAction extends AbstractAction {

	private final JTree tree;
	private final TreePath[] paths;

	public ExpandPathAction(JTree tree, TreePath[] paths) {
		super("Expand All");
		this.tree = tree;
		this.paths = paths;
	}

	/**
	 * Whether expanding or collapsing the paths can change anything: true when at least one of
	 * them is not a leaf.
	 */
	public static boolean hasExpandablePaths(JTree tree, TreePath[] paths) {
		for (TreePath path : paths) {
			if (!tree.getModel().isLeaf(path.getLastPathComponent())) {
				return true;
			}
		}
		return false;
	}

	public void actionPerformed(ActionEvent e) {
		for (TreePath path : paths) {
			expandAll(path);
		}
	}

	/**
	 * Recursion goes as deep as the tree. Leaves are skipped, so expandPath is only called on
	 * nodes that can open.
	 */
	private void expandAll(TreePath path) {
		TreeModel model = tree.getModel();
		Object node = path.getLastPathComponent();
		if (model.isLeaf(node)) {
			return;
		}
		tree.expandPath(path);
		// The child count is read on each pass through the loop.
		for (int i = 0; i < model.getChildCount(node); i++) {
			expandAll(path.pathByAddingChild(model.getChild(node, i)));
		}
	}
}
