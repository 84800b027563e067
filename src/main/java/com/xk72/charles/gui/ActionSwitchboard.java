package com.xk72.charles.gui;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidatorAction;
import com.xk72.charles.validator.ValidatorSession;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Action;

/**
 * The main window's actions that act on what is selected in it.
 */
public class ActionSwitchboard {

    /**
     * Validates the responses in the selection, showing the results as a session.
     */
    public final Action validatorAction;

    /**
     * @param selection the nodes selected in the window
     * @param showSession shows a session in the window
     */
    public ActionSwitchboard(Supplier<ModelNode[]> selection, Consumer<ValidatorSession> showSession) {
        // The frame passes a supplier that reads the selection of the tab shown, and a consumer
        // that opens the session in a new "Validation" tab.
        validatorAction = new ValidatorAction(selection, showSession);
    }
}
