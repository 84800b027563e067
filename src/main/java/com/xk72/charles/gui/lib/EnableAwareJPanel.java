/*
 * A panel that registers a ChildEnabler for changes to its own "enabled" property, whichever
 * constructor is used.
 */
package com.xk72.charles.gui.lib;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class EnableAwareJPanel extends JPanel {
    public EnableAwareJPanel() {
        super();
        addEnabledListener();
    }

    public EnableAwareJPanel(boolean doubleBuffered) {
        super(doubleBuffered);
        addEnabledListener();
    }

    public EnableAwareJPanel(LayoutManager layout, boolean doubleBuffered) {
        super(layout, doubleBuffered);
        addEnabledListener();
    }

    public EnableAwareJPanel(LayoutManager layoutmanager) {
        super(layoutmanager);
        addEnabledListener();
    }

    private void addEnabledListener() {
        // Each constructor calls this exactly once, so a panel carries one such listener.
        addPropertyChangeListener("enabled", new ChildEnabler(this));
    }
}
