/*
 * Removes each given node from its tree when the action fires, in array order; an empty array does
 * nothing. The single-node constructor wraps its node in an array so that both forms share one
 * loop.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ClearAction extends AbstractAction {

    private final ModelNode[] nodes;

    public ClearAction(ModelNode[] nodes) {
        super("Clear");
        this.nodes = nodes;
    }

    public ClearAction(ModelNode node) {
        this(new ModelNode[] { node });
    }

    public void actionPerformed(ActionEvent evt) {
        for (ModelNode node : this.nodes) {
            node.remove();
        }
    }
}
