package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.helper.AddRemoveUpDownTableHelper;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;

/**
 * The list of rewrite sets, with Import and Export of sets as XML files besides the usual buttons.
 */
class RewriteSetsTableHelper extends AddRemoveUpDownTableHelper<RewriteSet> {
	final RewriteTool$MySettingsPanel settingsPanel;

	RewriteSetsTableHelper(RewriteTool$MySettingsPanel panel, RewriteTool$MySettingsPanel$RewriteSetsTableModel model) {
		super(model);
		this.settingsPanel = panel;
		addButton(new AbstractAction("Import") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				importSets();
			}
		});
		Action exportAction = new RewriteToolMySettingsPanelClosure1x2(this);
		exportAction.putValue(Action.NAME, "Export");
		JButton exportButton = addButton(exportAction);
		// on only while sets are selected, as only those are exported
		exportButton.setEnabled(false);
		zINA().getSelectionModel().addListSelectionListener(new ButtonEnableListener(this, exportButton));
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
			RewriteSet[] sets = RewriteTool.loadSets(chooser.getSelectedFile());
			if (sets != null) {
				for (RewriteSet set : sets) {
					UTsu().addRow(set);
				}
			}
		}
	}
}
