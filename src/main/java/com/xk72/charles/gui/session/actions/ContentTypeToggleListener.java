/*
 * Listens to the compose dialog's method box and enables the content type box only when "POST" or
 * "PUT" becomes selected. Any other method, including typed text, disables it.
 */
package com.xk72.charles.gui.session.actions;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ContentTypeToggleListener implements ItemListener {

    private ComposeDialog dialog;

    ContentTypeToggleListener(ComposeDialog dialog) {
        this.dialog = dialog;
    }

    public final void itemStateChanged(ItemEvent evt) {

        // Deselection events are ignored, so each change acts once, on the newly selected item.
        // The match is exact and case-sensitive, so "post" disables the box.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            final Object item;
            item = evt.getItem();
            if ("POST".equals(item) || "PUT".equals(item)) {
                this.dialog.contentType.setEnabled(true);
            } else {
                this.dialog.contentType.setEnabled(false);
            }
        }
    }

}
