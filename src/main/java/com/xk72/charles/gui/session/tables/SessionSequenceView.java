/*
 * Connects a session's node list to a table. The inherited list is handed to an
 * ExtensibleSessionSequenceTableModel, and the base class's row hooks are forwarded as single-row
 * table events. It also builds the row sorter and maps a node back to its model row.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.gui.session.nodelist.NodeListModel;
import com.xk72.charles.gui.session.nodelist.NodeSelectionListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import javax.swing.RowSorter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public final class SessionSequenceView extends NodeListModel implements NavigatorView {
	private SessionSequenceTableModel tableModel;

	public SessionSequenceView(Session aSession, NodeSelectionListener aNavigator) {
		super(aSession, aNavigator);
	}

	@Override
	protected final void initialize() {
		// The model wraps the inherited nodes list itself, so a row must already be in that list
		// when its insert event fires.
		tableModel = new ExtensibleSessionSequenceTableModel(nodes);
	}

	@Override
	protected final void rowInserted(ModelNode aModelNode, int aRowIndex) {
		tableModel.fireTableRowsInserted(aRowIndex, aRowIndex);
	}

	@Override
	protected final void rowRemoved(int aRowIndex) {
		tableModel.fireTableRowsDeleted(aRowIndex, aRowIndex);
	}

	@Override
	public final TableModel getTableModel() {
		return tableModel;
	}

	@Override
	public final RowSorter<? extends TableModel> createRowSorter() {
		// Base columns are indexed by TransactionField ordinal, so these ordinals name the icon,
		// info and notes columns; every other column, custom ones included, stays sortable.
		TableRowSorter rowSorter = new TableRowSorter(tableModel);
		rowSorter.setSortable(TransactionField.ICON.ordinal(), false);
		rowSorter.setSortable(TransactionField.INFO.ordinal(), false);
		rowSorter.setSortable(TransactionField.NOTES.ordinal(), false);
		return rowSorter;
	}

	@Override
	protected final void rowChanged(int aRowIndex) {
		tableModel.fireTableRowsUpdated(aRowIndex, aRowIndex);
	}

	@Override
	public final int getModelRow(Object aElement) {
		// The element must be a ModelNode; its model row is its index in the node list.
		ModelNode node = (ModelNode) aElement;
		return indexOf(node);
	}
}
