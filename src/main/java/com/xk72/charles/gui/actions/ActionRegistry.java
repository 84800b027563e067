package com.xk72.charles.gui.actions;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenuItem;

/**
 * The main window's menu items by name ("save", "saveas", "close", "view", ...), so that the view
 * in front can put its own actions on them.
 */
public class ActionRegistry {

    /**
     * One item per key; a later put under the same key replaces the earlier one.
     */
    private final Map<String, JMenuItem> items = new HashMap<>();

    public void put(String key, JMenuItem item) {
        items.put(key, item);
    }

    /**
     * The item registered under the key, or null.
     */
    public JMenuItem get(String key) {
        return items.get(key);
    }
}
