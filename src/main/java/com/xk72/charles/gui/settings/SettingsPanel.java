package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;

import javax.swing.JPanel;

/**
 * A page of settings: it shows settings and writes them back when the user saves.
 */
public abstract class SettingsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Superclass fields are set before any subclass field initializer runs, so subclasses may use
     * ctx in their own initializers.
     */
    protected final CharlesContext ctx = CharlesContext.getInstance();
    private final String title;
    private String help;

    public SettingsPanel(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The text that explains the page.
     */
    public String getHelp() {
        // Null until setHelp is called.
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    /**
     * Checks the page before anything is saved.
     *
     * @return false to stay on the page without saving
     * @throws SettingsException with a message for the user if a setting is not valid
     */
    public boolean preSave() throws SettingsException {
        // By default nothing is checked and the page goes on to save.
        return true;
    }

    /**
     * Writes the page's settings back.
     *
     * @return false if they could not be saved
     */
    public abstract boolean save();
}
