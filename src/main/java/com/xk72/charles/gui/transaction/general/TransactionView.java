package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.table.ValueDialogMouseListener;
import com.xk72.charles.gui.lib.tree.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.gui.utils.TreeExpansion;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A tab of a view frame. The frame hands each tab the nodes it shows, or the one transaction.
 */
public abstract class TransactionView extends JPanel {

    private JTreeTable table;

    public TransactionView() {
        super(new BorderLayout());
    }

    public Component getComponent() {
        return this;
    }

    public abstract String getTitle();

    /**
     * Shows the nodes (one or more).
     */
    public void setNodes(ModelNode[] nodes) {
    }

    /**
     * Shows the single transaction of a transaction frame.
     */
    public void showTransaction(Transaction t) {
    }

    public void clear() {
        removeAll();
        // getTreeTable answers null after clear.
        table = null;
        revalidate();
        repaint();
    }

    /**
     * Shows the children of root as a Name/Value tree table, all expanded.
     */
    protected void showRows(DefaultTreeTableNode root) {
        DefaultTreeTableModel model = new DefaultTreeTableModel(root);
        model.addColumn("Name");
        model.addColumn("Value");
        table = new JTreeTable(model);
        // The root only holds the rows, so it is hidden and its children show at the top level
        // with handles.
        table.getTree().setRootVisible(false);
        table.getTree().setShowsRootHandles(true);
        table.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        // No header row: Name and Value are shown without column titles.
        table.setTableHeader(null);
        table.addMouseListener(new ValueDialogMouseListener(1, 0));
        TableUtils.styleTable(table);
        // Expanded before being added, so groups such as Timing and Size are open at once.
        TreeExpansion.expandAll(table.getTree());
        // Replaces the previous table and anything else the panel held.
        removeAll();
        add(new JScrollPane(table), BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /**
     * The table showing the rows, or null.
     */
    public JTreeTable getTreeTable() {
        return table;
    }

    static void row(DefaultTreeTableNode parent, String name, Object value) {
        // Null becomes "-", so callers pass null for any unknown value.
        parent.add(new DefaultTreeTableNode(name, value == null ? "-" : value));
    }
}
