package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.table.AbstractRowsTableModel;

import java.util.ArrayList;
import java.util.List;

class RewriteTool$MySettingsPanel$RewriteSetsTableModel extends AbstractRowsTableModel<RewriteSet> {
	final RewriteTool$MySettingsPanel panel;

	private static final long serialVersionUID = 1L;

	RewriteTool$MySettingsPanel$RewriteSetsTableModel(final RewriteTool$MySettingsPanel rewriteTool$MySettingsPanel, List<RewriteSet> sets) {
		// Each set is deep-cloned, so edits stay in this model until save() copies the rows back,
		// and cancelling leaves the configuration as it was.
		super(new ArrayList<RewriteSet>(sets.size()));
		this.panel = rewriteTool$MySettingsPanel;
		for (RewriteSet set : sets) {
			rows.add(set.deepClone());
		}
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	public RewriteSet getSetAt(int rowIndex) {
		return rows.get(rowIndex);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		RewriteSet set = rows.get(rowIndex);

		switch (columnIndex) {
			case 0:
				// Always returns a Boolean to match getColumnClass(0), so the table draws a
				// checkbox.
				return set.isActive() ? true : false;
			case 1:
				return set.getName();
			default:
				return null;
		}
	}

	@Override
	public void setValueAt(Object val, int rowIndex, int columnIndex) {
		RewriteSet set = rows.get(rowIndex);

		switch (columnIndex) {
			case 0:
				// With no break this falls through to the empty cases, which does nothing more.
				set.setActive(((Boolean) val).booleanValue());
			case 1:
			default:
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case 0:
				return Boolean.class;
			case 1:
				return String.class;
			default:
				return null;
		}
	}

	@Override
	public RewriteSet newRow() {
		RewriteSet set = new RewriteSet();
		set.setActive(true);
		set.setName("Untitled Set");
		return set;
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
