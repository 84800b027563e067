package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.navigator.OHpm;
import com.xk72.charles.gui.session.DnjX.XOsm;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import javax.swing.RowSorter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public final class SessionSequenceView extends com.xk72.charles.gui.session.DnjX.tfwl implements OHpm {
	private SessionSequenceTableModel tableModel;

	public SessionSequenceView(Session aSession, XOsm aNavigator) {
		super(aSession, aNavigator);
	}

	@Override
	protected final void zINA() {
		// The extensible model is used so configured custom columns appear in this view.
		tableModel = new ExtensibleSessionSequenceTableModel(wHZk);
	}

	@Override
	protected final void wHZk(ModelNode aModelNode, int aRowIndex) {
		// The row has already been added to the node list; this only notifies the table.
		tableModel.fireTableRowsInserted(aRowIndex, aRowIndex);
	}

	@Override
	protected final void wHZk(int aRowIndex) {
		tableModel.fireTableRowsDeleted(aRowIndex, aRowIndex);
	}

	@Override
	public final TableModel wHZk() {
		return tableModel;
	}

	@Override
	public final RowSorter<? extends TableModel> sZNF() {
		TableRowSorter rowSorter = new TableRowSorter(tableModel);
		// Sorter indexes are model indexes, which equal TransactionField ordinals for base
		// columns.
		rowSorter.setSortable(TransactionField.ICON.ordinal(), false);
		rowSorter.setSortable(TransactionField.INFO.ordinal(), false);
		rowSorter.setSortable(TransactionField.NOTES.ordinal(), false);
		return rowSorter;
	}

	@Override
	protected final void sZNF(int aRowIndex) {
		tableModel.fireTableRowsUpdated(aRowIndex, aRowIndex);
	}

	@Override
	public final int wHZk(Object aElement) {
		ModelNode node = (ModelNode) aElement;
		return wHZk(node);
	}
}
