package com.xk72.charles.gui.session.popups;

import com.xk72.charles.model.ModelNode;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * A context menu of actions on a node of the session.
 */
public abstract class AbstractModelNodePopupMenu extends JPopupMenu {

    protected final ModelNode node;

    protected AbstractModelNodePopupMenu(ModelNode node) {
        this.node = node;
    }

    /**
     * Shows the menu where the mouse event happened.
     */
    public void show(MouseEvent e) {
        // The coordinates are relative to the event's component, which is where the menu is
        // placed.
        show(e.getComponent(), e.getX(), e.getY());
    }
}
