/*
 * Registers the Validator tool; its only action is the validator action from the main frame's
 * action switchboard, looked up on each call.
 */
package com.xk72.charles.tools.validator;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import javax.swing.Action;

public class ValidatorTool extends ActionOnlyCharlesTool
{
    public ValidatorTool()
    {
        super("Validator");
    }

    public Action getAction()
    {
        return CharlesFrame.getInstance().getActionSwitchboard().validatorAction;
    }
}
