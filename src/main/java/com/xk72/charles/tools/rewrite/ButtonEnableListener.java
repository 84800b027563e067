/*
 * Keeps a button enabled only while the sets table has a selected row, checking once each
 * selection change settles instead of on every intermediate adjusting event.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class ButtonEnableListener implements ListSelectionListener  {
	private JButton button;
	private RewriteSetsTableHelper table;

	ButtonEnableListener(RewriteSetsTableHelper table, JButton button) {
		this.table = table;
		this.button = button;
	}

	public final void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			int row = table.getTable().getSelectedRow();
			button.setEnabled(row != -1);
		}
	}
}
