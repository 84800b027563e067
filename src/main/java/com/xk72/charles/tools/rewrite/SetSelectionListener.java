/*
 * Shows an editor for the rewrite set selected in the sets table once the selection settles.
 * showRightPanel saves the editor being replaced first. Clearing the selection leaves the current
 * editor in place.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.tools.rewrite.RewriteTool.MySettingsPanel;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class SetSelectionListener implements ListSelectionListener {
	private com.xk72.charles.gui.helper.TableHelper table;
	private MySettingsPanel panel;

	SetSelectionListener(MySettingsPanel panel, com.xk72.charles.gui.helper.TableHelper table) {
		this.panel = panel;
		this.table = table;
	}

	public final void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			int row = table.getTable().getSelectedRow();
			if (row != -1) {
				RewriteSet set = panel.setsTableModel.getSetAt(row);
				panel.showRightPanel(new RewriteSetPanel(set));
			}
		}
	}
}
