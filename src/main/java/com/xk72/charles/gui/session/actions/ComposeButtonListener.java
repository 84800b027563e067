package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JOptionPane;

/**
 * Composes the request and closes the dialog when the URL is a valid http or https URL; otherwise
 * says so and leaves the dialog open.
 */
final class ComposeButtonListener implements ActionListener {

    private ComposeDialog dialog;

    ComposeButtonListener(ComposeDialog dialog) {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent evt) {
        final URL url;
        // A null from tryParseURL means the input is not an http or https URL.
        if ((url = this.dialog.tryParseURL()) != null) {
            this.dialog.sendRequest(url);
            // Disposed only after sendRequest returns. On an invalid URL the dialog stays open so
            // it can be corrected.
            this.dialog.dispose();
        } else {
            ExtendedJOptionPane.showMessageDialog(this.dialog, "Please enter an http or https URL.", "Compose Request", JOptionPane.ERROR_MESSAGE);
        }
    }
}
