package com.xk72.charles.gui.actions;

/**
 * A view that puts its own actions on the main window's menu items when it comes to the front.
 */
public interface ActionSwitchable {

    /**
     * Called when this view comes to the front, with the main window's items.
     */
    void switchActions(ActionRegistry registry);
}
