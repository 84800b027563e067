/*
 * Runs when the clear-session confirmation dialog is dismissed. If the user asked for the prompt
 * to be suppressed, it turns off the prompt-to-clear setting and saves the configuration
 * immediately so the choice persists.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.DismissChoiceCallback;

final class PromptSuppressCallback implements DismissChoiceCallback {

    @Override
    public final void onDismissChoice(boolean wantsSuppress) {
        if (wantsSuppress) {
            final CharlesContext context;
            context = CharlesContext.getInstance();
            context.getConfiguration().getUserInterfaceConfiguration().setPromptToClearSession(false);
            context.saveConfig();
        }
    }
}
