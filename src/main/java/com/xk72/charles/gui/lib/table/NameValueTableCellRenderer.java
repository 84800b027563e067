package com.xk72.charles.gui.lib.table;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

/**
 * Renders a name/value table: names (column 0) in bold, values plain.
 */
public class NameValueTableCellRenderer extends CharlesDefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Font font = table.getFont();
        setFont(table.convertColumnIndexToModel(column) == 0 ? font.deriveFont(Font.BOLD) : font);
        return this;
    }
}
