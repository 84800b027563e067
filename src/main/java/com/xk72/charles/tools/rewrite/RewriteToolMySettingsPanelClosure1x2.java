package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

class RewriteToolMySettingsPanelClosure1x2 extends AbstractAction {
	final RewriteSetsTableHelper owner;

	private static final long serialVersionUID = 1L;

	RewriteToolMySettingsPanelClosure1x2(final RewriteSetsTableHelper setsTable) {
		this.owner = setsTable;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			this.owner.settingsPanel.saveRightPanel();
		} catch (SettingsException se) {
			RewriteTool.logger.warn(se.toString(), se);
		}

		int[] rows = owner.zINA().getSelectedRows();
		// Nothing happens when no set is selected.
		if (rows.length > 0) {
			JFileChooser chooser = RewriteTool.createFileChooser();
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int res = chooser.showSaveDialog(owner.settingsPanel);

			if (res == JFileChooser.APPROVE_OPTION) {
				// The array keeps the table's selection order.
				RewriteSet[] sets = new RewriteSet[rows.length];
				for (int i = 0; i < rows.length; i++) {
					sets[i] = (RewriteSet) owner.UTsu().getRowAt(rows[i]);
				}

				File selectedFile = chooser.getSelectedFile();
				// Adds ".xml" when it is missing, so "rules" becomes "rules.xml" in the same
				// folder.
				if (!selectedFile.getName().endsWith(".xml")) {
					selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".xml");
				}

				// A failure is logged by saveSets and told to the user here.
				if (!RewriteTool.saveSets(sets, selectedFile)) {
					ExtendedJOptionPane.showMessageDialog(owner.settingsPanel, "Failed to export the rewrite sets to " + selectedFile, "Export", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
}
