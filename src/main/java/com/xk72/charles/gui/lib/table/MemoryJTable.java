package com.xk72.charles.gui.lib.table;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;

/**
 * A table that keeps the widths the user gives its columns in the user interface settings, under
 * its key and the column's index, and gives them back when its columns are made again. Until the
 * user has sized a column, layoutColumns lays them out.
 */
public class MemoryJTable extends JTable {

    private final String stateKey;
    private boolean remembered;

    public MemoryJTable(String stateKey) {
        this.stateKey = stateKey;
    }

    /**
     * Sizes the columns whose widths are not kept: for subclasses.
     */
    protected void layoutColumns() {
    }

    @Override
    public void createDefaultColumnsFromModel() {
        super.createDefaultColumnsFromModel();
        remembered = false;
        for (int i = 0; stateKey != null && i < getColumnModel().getColumnCount(); i++) {
            int width = settings().getIntProperty(stateKey + "." + i, -1);
            if (width > 0) {
                getColumnModel().getColumn(i).setPreferredWidth(width);
                remembered = true;
            }
        }
    }

    @Override
    public void doLayout() {
        if (!remembered) {
            layoutColumns();
        }
        super.doLayout();
    }

    @Override
    public void columnMarginChanged(ChangeEvent e) {
        super.columnMarginChanged(e);
        // only a width the user drags is kept
        if (getTableHeader() != null && getTableHeader().getResizingColumn() != null) {
            for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
                settings().setIntProperty(stateKey + "." + getColumnModel().getColumn(i).getModelIndex(), getColumnModel().getColumn(i).getWidth());
            }
            remembered = true;
        }
    }

    private static UserInterfaceConfiguration settings() {
        return CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
    }
}
