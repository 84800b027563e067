package com.xk72.charles.tools.lib;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.tools.AbstractFilterTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the settings of a tool in a dialog.
 */
public class ToolSettingsPanelAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final AbstractFilterTool tool;

    /**
     * @param ellipsis the name ends with "...", as the name of an item that opens a dialog does
     */
    public ToolSettingsPanelAction(AbstractFilterTool tool, boolean ellipsis) {
        // The name is read once, here. A later change to the tool's name does not reach this
        // action.
        super(tool.getName() + (ellipsis ? "..." : ""));
        this.tool = tool;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A dialog is built and shown on every invocation, titled with the tool's name.
        new SettingsDialog(CharlesFrame.getInstance(), tool.getName(), tool.getSettingsPanel()).setVisible(true);
    }
}
