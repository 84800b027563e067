package com.xk72.charles.gui.tools;

import com.xk72.charles.tools.spi.lib.CharlesTool;
import com.xk72.charles.tools.spi.lib.ToolListener;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;

/**
 * A menu item whose check mark shows whether its tool is active.
 */
public class ToolCheckBoxMenuItem extends JCheckBoxMenuItem implements ToolListener {

    private final CharlesGUITool tool;
    private final boolean useAction;

    /**
     * @param useAction choosing the item runs the tool's action (its settings); otherwise it turns
     *        the tool on or off
     */
    public ToolCheckBoxMenuItem(CharlesGUITool tool, boolean useAction) {
        // With useAction the action gives the item its text and runs on each click; without it the
        // item has no action and shows the tool's name.
        super(useAction ? tool.getAction() : null);
        this.tool = tool;
        this.useAction = useAction;
        if (!useAction) {
            setText(tool.getName());
        }
        setAccelerator(tool.getAccelerator());
        setSelected(tool.isActive());
        tool.addToolListener(this);
    }

    @Override
    protected void fireActionPerformed(ActionEvent event) {
        if (useAction) {
            // the click flipped the check mark, but only the tool may say whether it is active
            setSelected(tool.isActive());
        } else {
            // The tool is switched before the action listeners are told.
            tool.activate(isSelected());
        }
        super.fireActionPerformed(event);
    }

    @Override
    public void toolActivated(CharlesTool tool) {
        // The check mark changes on the event thread, whatever thread reports the tool's change.
        SwingUtilities.invokeLater(() -> setSelected(true));
    }

    @Override
    public void toolDeactivated(CharlesTool tool) {
        SwingUtilities.invokeLater(() -> setSelected(false));
    }
}
