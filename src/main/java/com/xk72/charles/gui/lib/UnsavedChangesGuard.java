/*
 * Vetoes a panel's change of its "closed" property to true unless unsaved changes are dealt with
 * and the panel agrees to close. When the panel is dirty and prompting is on, it asks Save, Don't
 * Save or Cancel. The "don't show again" box is offered only when showDontShowPrompt() is true.
 * Throwing PropertyVetoException stops the close.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JOptionPane;

final class UnsavedChangesGuard implements VetoableChangeListener {
    final SavableJPanel panel;

    UnsavedChangesGuard(SavableJPanel panel) {
        this.panel = panel;
    }

    public final void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        if (!evt.getPropertyName().equals("closed"))
            return;
        if (evt.getNewValue().equals(Boolean.TRUE)) {
            if (panel.isDirty() && panel.isPromptToSave()) {
                DismissChoiceCallback dontShowPromptListener = null;
                if (panel.showDontShowPrompt())
                    dontShowPromptListener = new DontShowPromptListener(this);
                Object options[] = {
                        "Save",
                        "Don't Save",
                        "Cancel"
                };
                int option = ExtendedJOptionPane.showOptionDialogWithCallback(
                        panel,
                        "There are unsaved changes to \"" + panel.getTitle() + "\"." +
                                "\n" +
                                "Do you wish to save changes?",
                        "Unsaved Changes",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        options,
                        options[0],
                        dontShowPromptListener
                );
                // 0 saves and vetoes if save(false) fails; 1 skips saving; 2 (Cancel) or -1
                // (window closed) vetoes.
                if (option == 0) {
                    if (!panel.save(false))
                        throw new PropertyVetoException("Cancelled", evt);
                } else if (option != 1)
                    throw new PropertyVetoException("Cancelled", evt);
            }
            // Runs for every close attempt that gets this far, dirty or not; a false result keeps
            // the panel open.
            if (!panel.close())
                throw new PropertyVetoException("Cancelled", evt);
        }
    }
}
