/*
 * A label that copies another component's enabled state once at construction and hands that
 * component's later "enabled" property changes to an EnabledLabelListener.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnableAwareJLabel extends JLabel {
    public EnableAwareJLabel(String text, JComponent component) {
        this(text, null, component);
    }

    public EnableAwareJLabel(String text, String toolTipText, JComponent component) {
        super(text);
        setToolTipText(toolTipText);
        component.addPropertyChangeListener("enabled", new EnabledLabelListener(this));
        setEnabled(component.isEnabled());
    }
}
