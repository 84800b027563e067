/*
 * Lists one side of every transaction collected below the given nodes as a table, one row each,
 * with headers from columns and cells from valueAt. Each setNodes builds a new table and model
 * over that list and swaps it into the panel, so the rows do not follow later changes. Subclasses
 * change the columns and valueAt together.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The request side of the transactions below the nodes: one row each.
 */
public class RequestView extends TransactionView {

    /**
     * valueAt must give a value for each index below its length.
     */
    final String[] columns;
    private JTable table;

    public RequestView() {
        this(new String[] { "Method", "URL", "Content-Type", "Size" });
    }

    RequestView(String[] columns) {
        this.columns = columns;
    }

    @Override
    public String getTitle() {
        return "Request";
    }

    /**
     * The value of a column for a transaction.
     */
    Object valueAt(Transaction t, int column) {
        // Index 3 and any higher index fall to the default case, the total request size.
        switch (column) {
            case 0:
                return t.getMethod();
            case 1:
                return t.toUrlString();
            case 2:
                return t.getRequestHeader() != null ? t.getRequestHeader().getField("Content-Type") : null;
            default:
                return t.getTotalRequestSize();
        }
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        TransactionCollector collector = new TransactionCollector();
        collector.collect(nodes);
        List<Transaction> transactions = collector.getTransactions();
        // The model reads the list captured here; getTable returns the newest table, and null
        // before the first setNodes.
        table = new JTable(new AbstractTableModel() {
            public int getRowCount() {
                return transactions.size();
            }

            public int getColumnCount() {
                return columns.length;
            }

            public String getColumnName(int column) {
                return columns[column];
            }

            public Object getValueAt(int row, int column) {
                return valueAt(transactions.get(row), column);
            }
        });
        // The previous table is removed before the new one is added, and revalidate and repaint
        // then lay out and redraw the panel.
        removeAll();
        add(new JScrollPane(table), BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public JTable getTable() {
        return table;
    }
}
