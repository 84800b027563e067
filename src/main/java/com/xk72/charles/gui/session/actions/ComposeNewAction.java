/*
 * Opens a new ComposeDialog over the main Charles frame and passes this action as its compose
 * action, so requests confirmed in the dialog are added to this action's session.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;

public class ComposeNewAction extends AbstractComposeAction {

    public ComposeNewAction(Session session) {
        super("Compose New\u2026", session);
    }

    public void actionPerformed(ActionEvent evt) {
        new ComposeDialog(CharlesFrame.getInstance(), this).setVisible(true);
    }
}
