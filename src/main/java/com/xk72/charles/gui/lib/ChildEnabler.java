package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Gives the panel's children the panel's enabled state whenever it changes.
 */
final class ChildEnabler implements PropertyChangeListener {

    private EnableAwareJPanel panel;

    ChildEnabler(EnableAwareJPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // A child that is itself an EnableAwareJPanel passes the state on to its own children.
        for (Component child : panel.getComponents()) {
            // This runs on every event the listener receives, whatever the property. Only the
            // panel's direct children are set here.
            child.setEnabled(panel.isEnabled());
        }
    }
}
