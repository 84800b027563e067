/*
 * A tabbed pane that always installs ScopeBarTabbedPaneUI, even after a look-and-feel change,
 * instead of the look and feel's own tab UI.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.laf.ScopeBarTabbedPaneUI;

import javax.swing.JTabbedPane;

public class CharlesTabbedPane extends JTabbedPane {
    public CharlesTabbedPane() {
        super();
    }

    public CharlesTabbedPane(int i) {
        super(i);
    }

    public CharlesTabbedPane(int i, int j) {
        super(i, j);
    }

    public void updateUI() {
        setUI(new ScopeBarTabbedPaneUI());
    }
}
