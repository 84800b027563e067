package com.xk72.charles.gui.helper;

import com.xk72.charles.gui.lib.table.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.table.uvOQ;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

/**
 * A table with Add, Remove, Up and Down buttons. Without a row editor Add puts a new row at the end;
 * with one, Add and a double click on a row hand the row to the editor.
 */
public class AddRemoveUpDownTableHelper<T> extends tfwl<T> {

    private uvOQ editor;

    public AddRemoveUpDownTableHelper(AbstractRowsTableModel<T> model) {
        super(model);
        JTable table = zINA();
        addButton(new AbstractAction("Add") {
            @Override
            public void actionPerformed(ActionEvent e) {
                T row = model.newRow();
                if (editor != null) {
                    editor.wHZk((Object) row, model);
                } else {
                    model.addRow(row);
                    table.getSelectionModel().setSelectionInterval(model.getRowCount() - 1, model.getRowCount() - 1);
                }
            }
        });
        addButton(new AbstractAction("Remove") {
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] selected = table.getSelectedRows();
                table.clearSelection();
                for (int i = selected.length - 1; i >= 0; i--) {
                    model.removeRow(table.convertRowIndexToModel(selected[i]));
                }
            }
        });
        addButton(new AbstractAction("Up") {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(-1);
            }
        });
        addButton(new AbstractAction("Down") {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(1);
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && editor != null && row != -1) {
                    editor.wHZk(table.convertRowIndexToModel(row), model);
                }
            }
        });
    }

    /**
     * Edits the rows for the user.
     */
    public void wHZk(uvOQ editor) {
        this.editor = editor;
    }

    private void move(int by) {
        int row = zINA().getSelectedRow();
        if (row != -1 && row + by >= 0 && row + by < UTsu().getRowCount()) {
            UTsu().swapRows(row, row + by);
            zINA().getSelectionModel().setSelectionInterval(row + by, row + by);
        }
    }
}
