/*
 * For each given node, removes those children of its parent that are neither one of the given
 * nodes nor an ancestor of one. Nodes outside those parents are left untouched.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

public class ClearOthersAction extends AbstractAction {

    private final ModelNode[] nodes;

    public ClearOthersAction(ModelNode[] nodes) {
        super("Clear Others");
        this.nodes = nodes;
    }

    public ClearOthersAction(ModelNode node) {
        this(new ModelNode[] { node });
    }

    public void actionPerformed(ActionEvent evt) {
        for (int i = 0; i < this.nodes.length; i++) {
            // The children are copied before the loop because removing a child changes the
            // parent's list. A child survives when walking up from any given node reaches it. For
            // example, with c selected under parent b, every other child of b is removed.
            label: for (ModelNode child : new ArrayList<ModelNode>(this.nodes[i].getParent().getChildren())) {
                for (ModelNode n : this.nodes) {
                    while (n != null) {
                        if (child == n) {
                            continue label;
                        }
                        n = n.getParent();
                    }
                }
                child.remove();
            }
        }
    }
}
