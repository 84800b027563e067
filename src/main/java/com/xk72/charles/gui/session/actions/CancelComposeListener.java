/*
 * Handles the compose dialog's Cancel button by disposing the dialog it was built with. No request
 * is composed.
 */
package com.xk72.charles.gui.session.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelComposeListener implements ActionListener {

    private ComposeDialog dialog;

    CancelComposeListener(ComposeDialog dialog) {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent evt) {
        this.dialog.dispose();
    }
}
