package com.xk72.charles.gui.menus;

import com.xk72.charles.tools.spi.lib.CharlesTool;
import com.xk72.charles.tools.spi.lib.ToolListener;

import javax.swing.JMenuItem;

/**
 * Keeps the breakpoints item's label in step with the tool.
 */
final class BreakpointsMenuItemTextUpdater implements ToolListener {

    private final JMenuItem item;

    BreakpointsMenuItemTextUpdater(JMenuItem item) {
        this.item = item;
    }

    @Override
    public void toolActivated(CharlesTool tool) {
        item.setText("Disable Breakpoints");
    }

    @Override
    public void toolDeactivated(CharlesTool tool) {
        item.setText("Enable Breakpoints");
    }
}
