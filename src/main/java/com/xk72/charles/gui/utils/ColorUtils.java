package com.xk72.charles.gui.utils;

import java.awt.Color;

/**
 * Colour helpers.
 */
public final class ColorUtils {

    /**
     * A plain copy of a look-and-feel colour, so that a component keeps it when the look and feel
     * resets its own colours; null stays null.
     */
    public static Color derive(Color color) {
        // Passing true keeps the alpha, so a translucent colour stays translucent.
        return color != null ? new Color(color.getRGB(), true) : null;
    }
}
