package com.xk72.charles.gui.utils;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Fonts of the look and feel, by the key prefix of a kind of component ("Label", "Table", ...).
 */
public final class FontUtils {

    public static Font getFont(String key) {
        // This is null when the look and feel has no such key, e.g. for a misspelt prefix.
        return UIManager.getFont(key + ".font");
    }

    /**
     * The font the user chose for editors (see UIUtils.applyFonts), else the font for the key.
     */
    public static Font getEditorFont(String key) {
        Font font = UIManager.getFont("EditorPane.font");
        return font != null ? font : getFont(key);
    }

    /**
     * The font scaled, e.g. by 0.85 for smaller labels.
     */
    public static Font deriveFont(Font font, float scale) {
        // The float size is kept unrounded, e.g. 13 * 0.85 gives 11.05 points.
        return font.deriveFont(font.getSize2D() * scale);
    }

    /**
     * The line height of the font as the component draws it.
     */
    public static int getFontHeight(JComponent component, Font font) {
        // The height depends on the component's rendering settings, so another component may
        // measure the same font differently.
        return component.getFontMetrics(font).getHeight();
    }
}
