package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.utils.PopupWindows;

import java.awt.Component;
import java.util.function.Supplier;

import javax.swing.JComponent;

/**
 * Edits one row of a settings table in a form dialog and hands the row to a listener on OK.
 */
public final class SettingsFormPanelTableRowEditor {

    /**
     * Told of the row once the form is accepted; it stores the row and saves the settings.
     */
    public interface EditListener {
        void updated(Object value);
    }

    private SettingsFormPanelTableRowEditor() {
    }

    /**
     * @param row makes the row from the form when OK is pressed
     */
    public static void edit(Component parent, String title, JComponent form, Supplier<Object> row, EditListener listener) {
        // row.get runs inside the callback, so the row reflects the form when the dialog's action
        // fires, not when it opened.
        PopupWindows.showDialog(title, form, e -> listener.updated(row.get()), parent);
    }
}
