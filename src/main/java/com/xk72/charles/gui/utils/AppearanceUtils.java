package com.xk72.charles.gui.utils;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Light or dark appearance: components follow it by listening for look-and-feel changes.
 */
public final class AppearanceUtils {

    private AppearanceUtils() {
    }

    /**
     * Calls the listener now and again, on the event thread, each time the look and feel changes.
     * A component keeps one such listener: a later one replaces it.
     */
    public static void addAppearanceListenerAndNotify(JComponent component, PropertyChangeListener listener) {
        // Runs once straight away with a null event, so the listener must accept null.
        listener.propertyChange(null);
        // The previous listener is found through the client property and removed, so repeated
        // calls don't add listeners to UIManager.
        UIManager.removePropertyChangeListener((PropertyChangeListener) component.getClientProperty(AppearanceUtils.class));
        PropertyChangeListener onChange = evt -> {
            if ("lookAndFeel".equals(evt.getPropertyName())) {
                // The update is deferred to the event thread, after the look-and-feel change has
                // been made.
                SwingUtilities.invokeLater(() -> listener.propertyChange(evt));
            }
        };
        component.putClientProperty(AppearanceUtils.class, onChange);
        UIManager.addPropertyChangeListener(onChange);
    }

    /**
     * Whether the component's background is dark, so text on it is drawn light.
     */
    public static boolean isComponentDark(Component component) {
        Color background = component.getBackground();
        if (background == null) {
            // Some components have no background of their own, so the panel colour stands in. With
            // neither, the background counts as light.
            background = UIManager.getColor("Panel.background");
        }
        // These are luma weights, and below 128 out of 255 counts as dark, e.g. 60,60,60 gives 60.
        return background != null && (0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue()) < 128;
    }

    public static Color getSeparatorColor() {
        Color color = UIManager.getColor("Separator.foreground");
        return color != null ? color : Color.lightGray;
    }
}
