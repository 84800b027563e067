package com.xk72.charles.gui.tools;

import com.xk72.charles.tools.spi.lib.CharlesTool;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * A tool with an item in the menus.
 */
public interface CharlesGUITool extends CharlesTool {

    /**
     * What the tool's menu item does.
     */
    Action getAction();

    /**
     * The shortcut of the tool's menu item, or null.
     */
    KeyStroke getAccelerator();
}
