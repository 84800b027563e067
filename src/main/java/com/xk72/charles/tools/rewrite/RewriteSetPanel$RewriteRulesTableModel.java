package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.table.AbstractRowsTableModel;

import java.util.List;

/**
 * Three columns: active flag, rule type text, and the match and replacement text.
 */
class RewriteSetPanel$RewriteRulesTableModel extends AbstractRowsTableModel<RewriteRule> {
	final RewriteSetPanel panel;
	RewriteSetPanel$RewriteRulesTableModel(final RewriteSetPanel rewriteSetPanel, List rules) {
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
				// Always returns a Boolean to match getColumnClass(0), so the table draws a
				// checkbox.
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
		// Only column 0 is writable, which matches isCellEditable; other columns are ignored.
		RewriteRule rule = rows.get(rowIndex);

		switch (columnIndex) {
			case 0:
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
