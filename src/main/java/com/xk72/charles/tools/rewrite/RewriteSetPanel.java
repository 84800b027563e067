/*
 * Edits one rewrite set through a name field, a table of host location patterns and a table of the
 * set's rules. Rule rows can be toggled active in place. Editing a row goes through
 * RulesTableListener to editRule, which shows a separate non-modal dialog. The name and host list
 * are written back to the set only when save runs. The nested model shows each rule in three
 * columns: an active checkbox, type text and action text.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.helper.AddRemoveUpDownTableHelper;
import com.xk72.charles.gui.helper.LocationsTableHelper;
import com.xk72.charles.gui.lib.table.AbstractRowsTableModel;
import com.xk72.charles.gui.settings.SettingsDialog.SubSettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.charles.gui.utils.TableUtils;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;

@SuppressWarnings("unchecked")
class RewriteSetPanel extends SettingsPanel {
	private final RewriteSet set;
	final JTextField nameField = new JTextField();
	private final LocationsTableHelper hostsTable;

	final RewriteRulesTableModel rulesTableModel;

	RewriteSetPanel(RewriteSet set) {
		super("Rewrite Set");
		this.set = set;

		nameField.setText(set.getName());
		nameField.getDocument().addDocumentListener(new SetNameDocumentListener(this, set));

		rulesTableModel = new RewriteRulesTableModel(this, set.getRules());
		AddRemoveUpDownTableHelper<RewriteRule> rulesTable = new AddRemoveUpDownTableHelper<RewriteRule>(rulesTableModel);
		rulesTable.getTable().setShowGrid(false);
		rulesTable.getTable().setRowSelectionAllowed(true);
		// Caps the checkbox column at 30 pixels and the type column at 60, leaving the remaining
		// width to the action column.
		rulesTable.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
		rulesTable.getTable().getColumnModel().getColumn(1).setMaxWidth(60);
		rulesTable.setRowEditor(new RulesTableListener(this));

		setLayout(FormUtils.formLayout());
		add(new JLabel("Name:"), "label");
		add(nameField);

		hostsTable = new LocationsTableHelper(set.getHosts().getLocationPatterns());
		hostsTable.addTo(this, "span,grow");
		rulesTable.addTo(this, "span,grow");
	}

	/**
	 * Called with index -1 for a new rule and with its table row for an existing one. The index
	 * and the rule go to RuleEditedListener, which is attached to the dialog's change events.
	 */
	void editRule(RewriteRule rule, int index) {
		RewriteRulePanel panel = new RewriteRulePanel();
		panel.setRule(rule);

		SubSettingsDialog dialog = SubSettingsDialog.createFor(this, "Rewrite Rule", panel);
		dialog.addChangeListener(new RuleEditedListener(this, index, rule));
		dialog.setModal(false);
		dialog.showDialog();
	}

	@Override
	public boolean save() {
		// A Swing table passes a cell's edited value to its model only when editing stops, so
		// editing is stopped before the host rows are read.
		TableUtils.stopAllCellEditing(hostsTable.getTable());

		set.setName(nameField.getText());
		set.setHosts(new LocationPatternConfiguration(hostsTable.getRowsModel().getRows()));

		// Always returns true, so this panel never blocks a save.
		return true;
	}

	static class RewriteRulesTableModel extends AbstractRowsTableModel<RewriteRule> {
		final RewriteSetPanel panel;
		RewriteRulesTableModel(final RewriteSetPanel rewriteSetPanel, List rules) {
			super(rules);
			this.panel = rewriteSetPanel;
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		public RewriteRule getRuleAt(int rowIndex) {
			return rows.get(rowIndex);
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			RewriteRule rule = rows.get(rowIndex);

			switch (columnIndex) {
				case 0:
					return rule.isActive() ? true : false;
				case 1:
					return rule.getRuleTypeDescription();
				case 2:
					return rule.getMatchAndNewDescription();
				default:
					return null;
			}
		}

		@Override
		public void setValueAt(Object val, int rowIndex, int columnIndex) {
			RewriteRule rule = rows.get(rowIndex);

			switch (columnIndex) {
				case 0:
					// Only column 0 is editable, so only the active flag is ever written here. The
					// value arrives as the Boolean that getColumnClass declares for that column.
					rule.setActive(((Boolean) val).booleanValue());
					break;
				default:
			}
		}

		@Override
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
				case 1:
					return "Type";
				case 2:
					return "Action";
				default:
					// Column 0 has no header text, so the narrow checkbox column stays untitled.
					return null;
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
				case 0:
					return Boolean.class;
				case 1:
				case 2:
					return String.class;
				default:
					return null;
			}
		}

		@Override
		public RewriteRule newRow() {
			// A new rule starts active and matching requests, with no response flag set.
			RewriteRule rule = new RewriteRule();
			rule.setActive(true);
			rule.setMatchRequest(true);
			return rule;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			if (col == 0) {
				return true;
			} else {
				return false;
			}
		}
	}
}
