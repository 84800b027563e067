/*
 * Disposes the dialog it was built with whenever its action fires, serving as the Cancel handler
 * in PopupWindows.showButtonDialog.
 */
package com.xk72.charles.gui.utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class DisposeListener implements ActionListener {
    
    private JDialog dialog;
    
    DisposeListener(final JDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void actionPerformed(final ActionEvent actionEvent) {
        dialog.dispose();
    }
}
