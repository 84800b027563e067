/*
 * Two-column Name/Value table model over the name-value pairs of a parsed URL-encoded form. Every
 * cell reads and writes the NameValuePair returned by getRowAt for its row, and newRow creates a
 * blank pair.
 */
package com.xk72.charles.gui.transaction.editors.urlencoded;

import com.xk72.charles.gui.lib.table.AbstractRowsTableModel;
import com.xk72.charles.lib.NameValuePair;
import com.xk72.charles.lib.URLEncodedForm;

public class EditableURLEncodedParserTableModel extends AbstractRowsTableModel<NameValuePair> {

    public EditableURLEncodedParserTableModel(URLEncodedForm parser) {
        super(parser.getPairs());
    }

    public int getColumnCount() {
        return 2;
    }


    public Class<?> getColumnClass(int i) {
        return String.class;
    }


    public String getColumnName(int columnIndex) {
        if (columnIndex == 0) {
            return "Name";
        } else {
            return "Value";
        }
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        final NameValuePair kv = getRowAt(rowIndex);
        if (columnIndex == 0) {
            return kv.getName();
        }

        // Any column other than 0 reads the pair's value.
        return kv.getValue();
    }


    public boolean isCellEditable(int i, int i1) {
        return true;
    }


    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        final NameValuePair kv = getRowAt(rowIndex);
        // A null row is ignored, and so is any column other than 0 or 1.
        if (kv != null) {
            if (columnIndex == 0) {
                kv.setName((String) value);
            } else if (columnIndex == 1) {
                kv.setValue((String) value);
            }
        }
    }

    public NameValuePair newRow() {
        return new NameValuePair();
    }
}
