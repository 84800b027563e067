package com.xk72.charles.gui.helper;

import com.xk72.charles.gui.lib.table.AbstractRowsTableModel;
import com.xk72.charles.gui.utils.TableUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * A table of rows with a row of buttons under it that act on them.
 */
public class TableHelper<T> {

    private final AbstractRowsTableModel<T> model;
    private final JTable table;
    private final JScrollPane scrollPane;
    /**
     * Buttons sit left-aligned with no gaps between them.
     */
    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    /**
     * Stays -1 until setTableWidth is called; fitColumnToWidth then uses the table's own preferred
     * width.
     */
    private int width = -1;

    protected TableHelper(AbstractRowsTableModel<T> model) {
        this.model = model;
        this.table = new JTable(model);
        TableUtils.styleTable(table);
        this.scrollPane = new JScrollPane(table);
    }

    public JTable getTable() {
        return table;
    }

    public AbstractRowsTableModel<T> getRowsModel() {
        return model;
    }

    /**
     * The width the table asks for.
     */
    public void setTableWidth(int width) {
        this.width = width;
        // Only the width changes; the scroll pane keeps its preferred height.
        scrollPane.setPreferredSize(new Dimension(width, scrollPane.getPreferredSize().height));
    }

    /**
     * The column that takes the width the table asks for, leaving the others at theirs.
     */
    public void fitColumnToWidth(int column) {
        // Before setTableWidth, the column is given the whole table's preferred width.
        table.getColumnModel().getColumn(column).setPreferredWidth(width > 0 ? width : table.getPreferredSize().width);
    }

    protected JButton addButton(Action action) {
        JButton button = new JButton(action);
        buttons.add(button);
        return button;
    }

    public void addTo(Container parent) {
        // Uses the "grow" constraint for the parent's layout.
        addTo(parent, "grow");
    }

    /**
     * Puts the table and its buttons in the container with the layout constraints.
     */
    public void addTo(Container parent, String constraints) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);
        // The buttons go below the table.
        panel.add(buttons, BorderLayout.SOUTH);
        parent.add(panel, constraints);
    }
}
