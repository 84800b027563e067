/*
 * Adds Import and Export buttons for rewrite sets to the add, remove, up and down table helper.
 * Both actions first call saveRightPanel on the settings panel. A SettingsException from that call
 * is only logged as a warning, and the action goes on. Import appends every set that
 * RewriteTool.loadSets reads from the chosen file to the rows model. Export gathers the selected
 * rows in selection order and writes them with RewriteTool.saveSets. A ButtonEnableListener on the
 * table's selection model drives whether the Export button is enabled.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.helper.AddRemoveUpDownTableHelper;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.tools.rewrite.RewriteTool.MySettingsPanel;
import com.xk72.charles.tools.rewrite.RewriteTool.MySettingsPanel.RewriteSetsTableModel;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * The list of rewrite sets, with Import and Export of sets as XML files besides the usual buttons.
 */
class RewriteSetsTableHelper extends AddRemoveUpDownTableHelper<RewriteSet> {
	final MySettingsPanel settingsPanel;

	RewriteSetsTableHelper(MySettingsPanel panel, RewriteSetsTableModel model) {
		super(model);
		this.settingsPanel = panel;
		addButton(new AbstractAction("Import") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				importSets();
			}
		});
		// The action keeps this helper as its owner so it can reach the table, the rows model and
		// the settings panel.
		Action exportAction = new ExportSetsAction(this);
		exportAction.putValue(Action.NAME, "Export");
		JButton exportButton = addButton(exportAction);
		// on only while sets are selected, as only those are exported
		exportButton.setEnabled(false);
		getTable().getSelectionModel().addListSelectionListener(new ButtonEnableListener(this, exportButton));
	}

	/**
	 * Adds the sets of an XML file the user chooses to the list; a file that can't be read adds
	 * nothing.
	 */
	private void importSets() {
		try {
			settingsPanel.saveRightPanel();
		} catch (SettingsException se) {
			RewriteTool.logger.warn(se.toString(), se);
		}
		JFileChooser chooser = RewriteTool.createFileChooser();
		if (chooser.showOpenDialog(settingsPanel) == JFileChooser.APPROVE_OPTION) {
			// A null result from loadSets is taken as nothing to add, so the list is left
			// unchanged.
			RewriteSet[] sets = RewriteTool.loadSets(chooser.getSelectedFile());
			if (sets != null) {
				for (RewriteSet set : sets) {
					// Each set is added at the end of the list, in the order the file gives.
					getRowsModel().addRow(set);
				}
			}
		}
	}

	static class ExportSetsAction extends AbstractAction {
		final RewriteSetsTableHelper owner;

		private static final long serialVersionUID = 1L;

		ExportSetsAction(final RewriteSetsTableHelper setsTable) {
			this.owner = setsTable;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				this.owner.settingsPanel.saveRightPanel();
			} catch (SettingsException se) {
				RewriteTool.logger.warn(se.toString(), se);
			}

			int[] rows = owner.getTable().getSelectedRows();
			// With no rows selected, nothing happens and no dialog is shown.
			if (rows.length > 0) {
				JFileChooser chooser = RewriteTool.createFileChooser();
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int res = chooser.showSaveDialog(owner.settingsPanel);

				if (res == JFileChooser.APPROVE_OPTION) {
					RewriteSet[] sets = new RewriteSet[rows.length];
					for (int i = 0; i < rows.length; i++) {
						sets[i] = owner.getRowsModel().getRowAt(rows[i]);
					}

					File selectedFile = chooser.getSelectedFile();
					// The check is case-sensitive: "rules" becomes "rules.xml" in the same folder,
					// and "rules.XML" becomes "rules.XML.xml".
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
}
