/*
 * Adapts a Fields header collection to a two-column Name/Value table model for the headers viewer.
 * For HTTP/1 fields, meaning HttpFields that are not Http2Fields, a synthetic first row carries
 * the first line and each later row maps to the field one index lower; other field sets map rows
 * one to one. It also gives column sizing hints: both columns are measured, and the value column's
 * grow weight is ten times the name column's.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import javax.swing.table.AbstractTableModel;

class HeaderTableModel extends AbstractTableModel implements com.xk72.charles.gui.lib.table.ColumnSizingModel {

	private final Fields fields;
	
	HeaderTableModel(Fields fields) {
		super();
		
		this.fields = fields;
	}
	
	@Override
	public int getColumnCount() {
		return 2;
	}
			
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}
			
	@Override
	public String getColumnName(int column) {
		return column == 0 ? "Name" : "Value";
	}

	@Override
	public int getRowCount() {
		if (fields instanceof HttpFields && !(fields instanceof Http2Fields)) {
			return fields.getFieldCount() + 1;
		} else {
			return fields.getFieldCount();
		}
	}

	@Override
	public Object getValueAt(int row, int col) {
		// Example: with three HTTP/1 headers getRowCount gives 4, row 0 shows the first line with
		// a null name, and row 2 reads field 1.
		int actualRow = row;
		if (fields instanceof HttpFields && !(fields instanceof Http2Fields)) {
			if (row == 0) {
				return col == 0 ? null : ((HttpFields) fields).getFirstLine();
			} else {
				actualRow --;
			}
		}
		return col == 0 ? fields.getFieldName(actualRow) : fields.getFieldValue(actualRow);
	}
	
	@Override
	public Object getReferenceValue(int column) {
		// No column has a reference value.
		return null;
	}

	@Override
	public boolean measureColumnValues(int column) {
		return true;
	}
	
	@Override
	public float getGrowWeight(int column) {
		switch (column) {
		case 0:
			return 0.1f;
		case 1:
			return 1f;
		}
		// Any column past the two defined ones gets a grow weight of 0.
		return 0;
	}
	
}
