package com.xk72.charles.gui.settings;

/**
 * A setting is not valid; the message tells the user why.
 */
public class SettingsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * preSave throws it; SubSettingsDialog shows the message in an error box.
     */
    public SettingsException(String message) {
        super(message);
    }
}
