package com.xk72.charles.gui.utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * The OK button of a dialog: runs the caller's listener, then closes the dialog.
 */
final class OkActionListener implements ActionListener {

    private ActionListener okListener;
    private JDialog dialog;

    OkActionListener(final ActionListener okListener, final JDialog dialog) {
        this.okListener = okListener;
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(final ActionEvent actionEvent) {
        // The listener runs first and sees the dialog still open. If it throws, the dialog is not
        // closed.
        okListener.actionPerformed(actionEvent);
        dialog.dispose();
    }
}
