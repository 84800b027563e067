/*
 * Clears a session, optionally after a confirmation step. When the configuration asks for a
 * prompt, a warning dialog with Clear and Cancel buttons is shown, and only the Clear choice
 * (index 0) goes on to clear(). Subclasses supply the title used in the question and perform the
 * actual clearing.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public abstract class ClearSessionAction extends AbstractAction {

    public void actionPerformed(ActionEvent evt) {
        final boolean doIt;
        if (CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isPromptToClearSession()) {
            final Object[] OPTIONS = {"Clear", "Cancel"};
            final int n;
            // The PromptSuppressCallback can switch this prompt off for later clears.
            n = ExtendedJOptionPane.showOptionDialogWithCallback(
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                    "Are you sure that you want to CLEAR all of the transactions from \"" + getTitle() + "\"?",
                    "Clear Session",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    OPTIONS,
                    OPTIONS[0],
                    new PromptSuppressCallback());
            // Any result other than 0, such as Cancel or closing the dialog, leaves the session
            // unchanged.
            doIt = n == 0;
        } else {
            doIt = true;
        }

        if (doIt) {
            clear();
        }
    }

    protected abstract void clear();

    protected abstract String getTitle();
}
