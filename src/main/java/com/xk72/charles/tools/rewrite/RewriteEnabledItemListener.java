package com.xk72.charles.tools.rewrite;

import com.xk72.charles.tools.rewrite.RewriteTool.MySettingsPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Greys the list of sets while the tool's switch is off.
 */
final class RewriteEnabledItemListener implements ItemListener {
	private final MySettingsPanel panel;

	RewriteEnabledItemListener(MySettingsPanel panel) {
		this.panel = panel;
	}

	public final void itemStateChanged(ItemEvent e) {
		// Reads the checkbox rather than the event, so selected and deselected events end the same
		// way. setsTable must be set first.
		panel.modePanel.setsTable.getTable().setEnabled(panel.modePanel.isRewriteEnabled());
	}
}
