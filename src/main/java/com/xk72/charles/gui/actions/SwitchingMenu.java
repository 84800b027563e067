package com.xk72.charles.gui.actions;

import javax.swing.JMenu;

/**
 * A menu of the main window whose items the view in front puts in, through the ActionRegistry.
 */
public class SwitchingMenu extends JMenu {

    /**
     * Its items are filled from the ActionRegistry by the view in front.
     */
    public SwitchingMenu(String title) {
        super(title);
    }
}
