/*
 * Turns off the owner panel's save prompt when the user ticked "don't show again"; an unticked box
 * changes nothing.
 */
package com.xk72.charles.gui.lib;

final class DontShowPromptListener implements DismissChoiceCallback {
    private UnsavedChangesGuard owner;

    DontShowPromptListener(UnsavedChangesGuard unsavedchangesguard) {
        owner = unsavedchangesguard;
    }

    public final void onDismissChoice(boolean dontShowAgain) {
        if (dontShowAgain) {
            owner.panel.setPromptToSave(false);
        }
    }
}
