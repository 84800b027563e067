/*
 * Edits a list of DefaultLocationMatch entries in a two-column table, with a checkbox for the
 * enabled flag and the location as text. The constructor clones each given pattern, so edits
 * change the copies the model holds, which callers read back through getRows.
 */
package com.xk72.charles.gui.helper;

import com.xk72.charles.gui.lib.table.AbstractRowsTableModel;
import com.xk72.common.net.DefaultLocationMatch;
import com.xk72.common.net.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of location patterns, each with its on switch, edited in place. It works on copies of the
 * patterns it is given; getRows() of its model gives the edited ones.
 */
public class LocationsTableHelper extends AddRemoveUpDownTableHelper<DefaultLocationMatch> {

    public LocationsTableHelper(List<DefaultLocationMatch> patterns) {
        super(new LocationsTableModel(copy(patterns)));
        // Keeps the checkbox column narrow.
        getTable().getColumnModel().getColumn(0).setMaxWidth(30);
    }

    private static List<DefaultLocationMatch> copy(List<DefaultLocationMatch> patterns) {
        List<DefaultLocationMatch> copy = new ArrayList<>();
        for (DefaultLocationMatch pattern : patterns) {
            copy.add(pattern.clone());
        }
        return copy;
    }

    private static final class LocationsTableModel extends AbstractRowsTableModel<DefaultLocationMatch> {

        private static final long serialVersionUID = 1L;

        LocationsTableModel(List<DefaultLocationMatch> rows) {
            super(rows);
        }

        @Override
        public DefaultLocationMatch newRow() {
            return new DefaultLocationMatch();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 1 ? "Location" : "";
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Boolean makes JTable show and edit column 0 as a checkbox.
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            DefaultLocationMatch match = rows.get(row);
            if (column == 0) {
                return match.isEnabled();
            }
            // A match with no location shows as an empty cell.
            return match.getLocation() != null ? match.getLocation().toString() : "";
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            DefaultLocationMatch match = rows.get(row);
            if (column == 0) {
                match.setEnabled((Boolean) value);
            } else {
                // Text is trimmed, and blank text stores null rather than a Location: "  " clears
                // the location, while " a " becomes a Location of "a".
                match.setLocation(((String) value).trim().isEmpty() ? null : new Location(((String) value).trim()));
            }
            // Tells the table the row changed so it repaints it.
            fireTableRowsUpdated(row, row);
        }
    }
}
