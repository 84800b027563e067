package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.transaction.general.TransactionView;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.model.ModelNode;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The Summary tab of several transactions: their content types with count, bytes and share.
 */
public class SummaryView extends TransactionView {

    private final ChartTypeTableModel model = new ChartTypeTableModel();
    private final JTable table = new JTable(model);

    public SummaryView() {
        // Only the Content Type column gets the MIME renderer; Size and Details show the rows'
        // strings.
        table.getColumnModel().getColumn(0).setCellRenderer(new MimeTypeTableCellRenderer());
        TableUtils.styleTable(table);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    @Override
    public String getTitle() {
        return "Summary";
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        // Rebuilds every row from the nodes; an empty array leaves an empty table.
        model.view(nodes);
    }

    /**
     * Keeps the table: it is made once, and setNodes refills it.
     */
    @Override
    public void clear() {
    }
}
