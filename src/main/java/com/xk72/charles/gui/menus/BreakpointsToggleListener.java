package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.tools.breakpoints.IBreakpointsTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Enable/Disable Breakpoints: switches the breakpoints tool.
 */
final class BreakpointsToggleListener implements ActionListener {

    private final IBreakpointsTool tool;

    BreakpointsToggleListener(IBreakpointsTool tool) {
        this.tool = tool;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        tool.activate(!tool.isActive());
    }
}
