/*
 * Decides whether a session row matches a search by testing the text the table would show for it.
 * For each column in the view's column model it fetches the node's value by model index, renders
 * it with the column's renderer or the table's default for the column class, and tests the label
 * text against the filter. The first column whose text is accepted ends the search with a match.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.gui.navigator.NavigatorSearch;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public final class SessionSequenceSearch extends NavigatorSearch {
	public SessionSequenceSearch(NavigatorView<ModelNode> aView) {
		super(aView, ModelNode.class);
	}

	@Override
	protected final boolean elementMatches(com.xk72.charles.gui.navigator.TextMatcher aFilter, Object aUserContext, Object aObject) {
		final ModelNode modelNode = (ModelNode) aObject;

		// Only columns in the column model are searched, and each is read by its model index, so
		// reordering the view does not change which value is tested.
		final Enumeration columns = viewTable.getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			final TableColumn tableColumn = (TableColumn) columns.nextElement();
			final int columnIndex = tableColumn.getModelIndex();
			final Object value = ((SessionSequenceTableModel) viewTable.getModel()).getValueAt(columnIndex, modelNode);
	       TableCellRenderer renderer = tableColumn.getCellRenderer();
	       if (renderer == null) {
	          renderer = viewTable.getDefaultRenderer(viewTable.getModel().getColumnClass(columnIndex));
	       }
	       // The value is matched as it is displayed, for example a formatted time instead of the
	       // raw Date.
	       final Component component = renderer.getTableCellRendererComponent(viewTable, value, false, false, -1, -1);
			// A renderer that does not produce a JLabel can never make a node match.
			if (component instanceof JLabel) {
				String text = ((JLabel) component).getText();
				if (text != null && aFilter.accept(aUserContext, text)) {
					return true;
				}
			}
		}

		return false;
	}
}
