package com.xk72.charles.gui.actions;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens a dialog, or brings it to the front while it is still open.
 */
public abstract class CharlesShowDialogAction extends AbstractAction {

    private Window dialog;

    public CharlesShowDialogAction(String name) {
        super(name);
    }

    /**
     * Must not return null; it is shown at once.
     */
    public abstract Window createDialog(ActionEvent e);

    @Override
    public void actionPerformed(ActionEvent e) {
        // A disposed dialog is no longer displayable, so the next use makes a new one.
        if (dialog != null && dialog.isDisplayable()) {
            dialog.toFront();
        } else {
            dialog = createDialog(e);
            dialog.setVisible(true);
        }
    }
}
