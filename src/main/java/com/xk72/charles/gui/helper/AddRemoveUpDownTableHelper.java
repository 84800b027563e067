/*
 * Builds editing controls for a row table in two ways. One is a TableHelper subclass whose buttons
 * act on the model given to the constructor. The other is a static createButtons panel that looks
 * up the table's model on each press. Add asks the model for a new row, Remove deletes the
 * selected rows, and Up and Down swap the selected row with its neighbour and move the selection
 * with it. Once setRowEditor is called, Add and double clicks go to the editor instead of changing
 * the model here.
 */
package com.xk72.charles.gui.helper;

import com.xk72.charles.gui.lib.table.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.table.RowEditor;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * A table with Add, Remove, Up and Down buttons. Without a row editor Add puts a new row at the end;
 * with one, Add and a double click on a row hand the row to the editor.
 */
public class AddRemoveUpDownTableHelper<T> extends TableHelper<T> {

    /**
     * Null until setRowEditor is called; while null, Add appends the row itself and double clicks
     * do nothing.
     */
    private RowEditor editor;

    public AddRemoveUpDownTableHelper(AbstractRowsTableModel<T> model) {
        super(model);
        JTable table = getTable();
        addButton(new AbstractAction("Add") {
            @Override
            public void actionPerformed(ActionEvent e) {
                T row = model.newRow();
                if (editor != null) {
                    // The row is not added here; the editor receives it together with the model.
                    editor.editNewRow(row, model);
                } else {
                    model.addRow(row);
                    // addRow appends, so the last index is the new row, which becomes the only
                    // selected row.
                    table.getSelectionModel().setSelectionInterval(model.getRowCount() - 1, model.getRowCount() - 1);
                }
            }
        });
        addButton(new AbstractAction("Remove") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Indices are read before the selection is cleared, then removed from last to
                // first so each removal leaves the lower indices in place: with rows 1 and 3
                // selected, 3 goes first, then 1.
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
                // rowAtPoint gives -1 below the last row, so such double clicks are ignored.
                if (e.getClickCount() == 2 && editor != null && row != -1) {
                    editor.editRow(table.convertRowIndexToModel(row), model);
                }
            }
        });
    }

    /**
     * Add, Remove, Up and Down buttons for a table whose model, when they are pressed, is an
     * AbstractRowsTableModel: Add puts a new row at the end.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static JPanel createButtons(JTable table) {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttons.add(new JButton(new AbstractAction("Add") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Fetched on each press, so the panel follows a model set on the table later.
                AbstractRowsTableModel model = (AbstractRowsTableModel) table.getModel();
                model.addRow(model.newRow());
                table.getSelectionModel().setSelectionInterval(model.getRowCount() - 1, model.getRowCount() - 1);
            }
        }));
        buttons.add(new JButton(new AbstractAction("Remove") {
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] selected = table.getSelectedRows();
                table.clearSelection();
                for (int i = selected.length - 1; i >= 0; i--) {
                    ((AbstractRowsTableModel) table.getModel()).removeRow(table.convertRowIndexToModel(selected[i]));
                }
            }
        }));
        // Two passes: by -1 gives Up, by 1 gives Down; step holds a copy the anonymous action can
        // capture.
        for (int by = -1; by <= 1; by += 2) {
            int step = by;
            buttons.add(new JButton(new AbstractAction(by < 0 ? "Up" : "Down") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int row = table.getSelectedRow();
                    // Moves only within the table: Up on row 0 or Down on the last row does
                    // nothing.
                    if (row != -1 && row + step >= 0 && row + step < table.getRowCount()) {
                        ((AbstractRowsTableModel) table.getModel()).swapRows(row, row + step);
                        table.getSelectionModel().setSelectionInterval(row + step, row + step);
                    }
                }
            }));
        }
        return buttons;
    }

    /**
     * Edits the rows for the user.
     */
    public void setRowEditor(RowEditor editor) {
        this.editor = editor;
    }

    private void move(int by) {
        int row = getTable().getSelectedRow();
        // With three rows, Down on row 2 would aim at row 3, which fails the count check, so
        // nothing moves; otherwise the selection follows the moved row.
        if (row != -1 && row + by >= 0 && row + by < getRowsModel().getRowCount()) {
            getRowsModel().swapRows(row, row + by);
            getTable().getSelectionModel().setSelectionInterval(row + by, row + by);
        }
    }
}
