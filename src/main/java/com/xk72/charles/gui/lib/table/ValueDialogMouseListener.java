package com.xk72.charles.gui.lib.table;

import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.charles.gui.utils.PopupWindows;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * A double-click on a table row shows the row's value in a dialog titled by its name, so a long
 * value can be read and copied whole.
 */
public class ValueDialogMouseListener extends MouseAdapter {

    private final int valueColumn;
    private final int nameColumn;

    public ValueDialogMouseListener(int valueColumn, int nameColumn) {
        this.valueColumn = valueColumn;
        this.nameColumn = nameColumn;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && e.getSource() instanceof JTable) {
            JTable table = (JTable) e.getSource();
            int row = table.rowAtPoint(e.getPoint());
            if (row >= 0) {
                Object name = table.getValueAt(row, nameColumn);
                Object value = table.getValueAt(row, valueColumn);
                PopupWindows.showDialog(name != null ? name.toString() : "", new JScrollPane(FormUtils.textArea(value != null ? value.toString() : "", 60)), ev -> {
                }, table);
            }
        }
    }
}
