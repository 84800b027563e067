/*
 * Savable panel that shows a subclass-built table in a scroll pane, gives the table initial focus,
 * and wires a titled close action to close().
 */
package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class JTableFrame extends SavableJPanel {

	protected JTable table;

	public JTableFrame(String title) {
		super(title);

		// makeTable runs inside this constructor, before any subclass field initializers, so
		// implementations must not rely on their own fields.
		this.table = makeTable();
		this.add(new JScrollPane(table), BorderLayout.CENTER);

		setCloseAction(new AbstractAction("Close " + title) {

			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}

		});
	}

	protected abstract JTable makeTable();

	@Override
	protected void saveToFile(File file) {
	}

	@Override
	public Component getInitialFocusComponent() {
		return table;
	}

}
