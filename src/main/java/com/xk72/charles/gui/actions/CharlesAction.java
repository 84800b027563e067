package com.xk72.charles.gui.actions;

import javax.swing.AbstractAction;

/**
 * An action with a name for its menu item and a description for its tooltip.
 */
public abstract class CharlesAction extends AbstractAction {

    public CharlesAction(String name, String description) {
        super(name);
        // The description is shown as the tooltip.
        putValue(SHORT_DESCRIPTION, description);
    }
}
