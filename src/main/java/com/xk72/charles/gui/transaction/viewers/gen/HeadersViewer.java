/*
 * Shows a transaction's request or response headers in one table that lives as long as the viewer.
 * createViewer swaps in a fresh HeaderTableModel and forces a layout, so mouse listeners added
 * through addListener carry over from one transaction to the next. Header search hits map to
 * offset 0, and selectHit walks the cells in row-major order counting characters to select those
 * that overlap the hit's range.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.table.ValueDialogMouseListener;
import com.xk72.charles.gui.lib.table.NameValueTableCellRenderer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.gui.utils.TableUtils.TableOptions;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;
import java.util.EnumSet;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class HeadersViewer extends com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer {
	
	/**
	 * Starts with an empty Fields model until createViewer supplies real headers.
	 */
	private final JTable table = new HeadersTable(this, new HeaderTableModel(new Fields()));
	
	public HeadersViewer() {
		super();

		table.addMouseListener(new ValueDialogMouseListener(1, 0));
		
		table.setDefaultRenderer(String.class, new NameValueTableCellRenderer());
		TableUtils.styleTable(table, EnumSet.of(TableOptions.NoStripes, TableOptions.CustomFont, TableOptions.ContentTextSize));
		table.setShowGrid(false);
		// No column header is shown; names and values are told apart by NameValueTableCellRenderer
		// instead.
		table.setTableHeader(null);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
	}
	
	@Override
	public final String getTitle() {
		return "Headers";
	}
	
	@Override
	public final void addListener(MouseListener listener) {
		table.addMouseListener(listener);
	}
	
	@Override
	public final ViewContent createViewer(Transaction transaction, int contentBufferType) {
		Fields fields = com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer.getHeaderFields(transaction, contentBufferType);
		if (fields != null) {
			HeaderTableModel model = new HeaderTableModel(fields);
			// invalidate and validate force a layout right away, so HeadersTable.doLayout fits the
			// columns to the new model.
			table.setModel(model);
			table.invalidate();
			table.validate();
			return new ViewContent(table);
		}
		// Null when there are no header fields, matching what canView reports.
		return null;
	}
	
	@Override
	public final boolean canView(Transaction transaction, int contentBufferType) {
		if (com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer.getHeaderFields(transaction, contentBufferType) != null) {
			return true;
		}
		return false;
	}

	@Override
	public final Integer getSearchOffset(ModelNodeHit node) {
		// Only hits in the request or response header start at offset 0 of this viewer; any other
		// location returns null.
		if (node.getWhere() == ModelNodeHit.REQUEST_HEADER || node.getWhere() == ModelNodeHit.RESPONSE_HEADER) {
			return 0;
		}
		return null;
	}
	
	@Override
	public final int getPriority() {
		return 80;
	}

	@Override
	public final void selectHit(ModelNodeHit searchTextNode) {
		table.grabFocus();
		
		TableModel model = table.getModel();
		// offset counts each cell's text length, plus 2 after each cell once any text has been
		// counted. Example: row 0 is null then "GET / HTTP/1.1" (14 chars), so row 1's "Host"
		// spans 16 to 20; a hit from 17 to 19 selects only that cell, since the next one starts at
		// 22.
		int offset = 0;
		boolean started = false;
		for (int row = 0; row < model.getRowCount(); row++) {
			for (int col = 0; col < model.getColumnCount(); col++) {
				Object v = model.getValueAt(row, col);
				int v2length = v == null ? 0 : v.toString().length();
				int start = offset;
				int end = offset + v2length;
				
				boolean wasStarted = started;
				// The first cell whose end passes the hit start begins a new selection (extend
				// false, replacing any old one); later cells that start at or before the hit end
				// are added to it.
				if ((!started && end > searchTextNode.getStart()) || (started && start <= searchTextNode.getEnd())) {
					started = true;
					table.changeSelection(row, col, false, wasStarted);
				}
				
				offset += v2length;
				// Because end must be positive, leading empty cells add no padding.
				if (end > 0) {
					offset += 2; // add table cell padding offset
				}
			}
		}
	}
	
}
