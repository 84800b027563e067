/*
 * A "Collapse" action that collapses each tree path it was built with, in array order; it keeps
 * references to the tree and the array rather than copies.
 */
package com.xk72.charles.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Collapses each of the given tree paths.
 */
public class CollapsePathAction extends AbstractAction {

	private final JTree tree;
	private final TreePath[] paths;

	public CollapsePathAction(JTree tree, TreePath[] paths) {
		super("Collapse");
		this.tree = tree;
		this.paths = paths;
	}

	public void actionPerformed(ActionEvent e) {
		for (TreePath path : paths) {
			tree.collapsePath(path);
		}
	}
}
