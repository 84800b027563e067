/*
 * Receives whether the user ticked "don't show again" when a dialog closes.
 */
package com.xk72.charles.gui.lib;

public interface DismissChoiceCallback {
    void onDismissChoice(boolean dontShowAgain);
}
