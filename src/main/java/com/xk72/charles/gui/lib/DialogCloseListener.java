/*
 * Reports the state of the pane's "don't show again" box to its callback once the dialog window
 * has closed.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

final class DialogCloseListener extends WindowAdapter {
    private ExtendedJOptionPane pane;

    DialogCloseListener(ExtendedJOptionPane extendedjoptionpane) {
        pane = extendedjoptionpane;
    }

    public final void windowClosed(WindowEvent windowevent) {
        // A cancelled dialog does not report the "don't show again" choice
        if (pane.getOptionType() == JOptionPane.OK_CANCEL_OPTION || pane.getOptionType() == JOptionPane.YES_NO_CANCEL_OPTION) {
            // Only an Integer equal to CANCEL_OPTION (2) counts as a cancel; any other value,
            // including null, still gets reported.
            Object buttonText = pane.getValue();
            if (buttonText instanceof Integer && ((Integer) buttonText).intValue() == JOptionPane.CANCEL_OPTION)
                return;
        }
        pane.callback.onDismissChoice(pane.dontShowAgain.isSelected());
    }
}
