package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;

/**
 * Similar to ClearOthersAction, but removes every node in the whole tree that is neither
 * one of the given nodes nor one of their ancestors.
 */
public class ClearOthersSequenceAction extends AbstractAction {

    private final ModelNode[] nodes;

    public ClearOthersSequenceAction(ModelNode[] nodes) {
        super("Clear Others");
        this.nodes = nodes;
    }

    public ClearOthersSequenceAction(ModelNode node) {
        this(new ModelNode[] {node});
    }

    public void actionPerformed(ActionEvent evt) {
        // obtain the top root element for this tree
        if(nodes.length == 0) {
            return;
        }

        // The root is found from the first node only. All given nodes are assumed to share that
        // tree. The root itself is never removed.
        ModelNode root = nodes[0];
        while(root.getParent() != null) {
            root = root.getParent();
        }

        // traverse the root and remove all nodes that are neither selected nor ancestors of a selected node
        LinkedList<ModelNode> toCheck = new LinkedList<ModelNode>();
        toCheck.addAll(root.getChildren());
        label:
        while(! toCheck.isEmpty()) {
            ModelNode child = toCheck.pop();

            for (ModelNode selected : nodes) {
                // if this node is a selected node or one of its ancestors, don't remove it and continue to the next element to consider
                ModelNode possiblyInSelection = selected;
                while (possiblyInSelection != null) {
                    if (child == possiblyInSelection) {
                        // A kept node's children are examined in turn; a removed node takes its
                        // own with it.
                        toCheck.addAll(child.getChildren());
                        continue label;
                    }
                    possiblyInSelection = possiblyInSelection.getParent();
                }
            }
            // if we get this far, the current candidate node isn't in the set of selected nodes so we can remove it
            child.remove();
        }
    }

}
