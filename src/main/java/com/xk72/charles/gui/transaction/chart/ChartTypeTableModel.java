/*
 * Builds the Summary table from the selected nodes. view gathers their transactions and sums total
 * size and count per response MIME type into FlowSample objects. It then turns each sample into a
 * TypeSummaryRow, which receives this model, and sorts the rows in reverse natural order. Two
 * lists, rows and types, are kept index-aligned, so getValueAt reads the type name for column 0
 * and the row's summary or description for the other columns.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.SizeFormatter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.proxy.lib.ContentTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * The Summary of several transactions: one row per response content type with its share of the
 * bytes, its size and its count, most frequent type first. A transaction without a response
 * Content-Type counts as "unknown".
 */
public class ChartTypeTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = { "Content Type", "Size", "Details" };

    final SizeFormatter formatter = new SizeFormatter();
    long maxSize;
    long totalSize;
    private final List<String> types = new ArrayList<>();
    private final List<TypeSummaryRow> rows = new ArrayList<>();

    public ChartTypeTableModel() {
        // The formatter is configured and prepared once, before any row can use it.
        formatter.configure();
        formatter.prepare();
    }

    public void view(ModelNode[] nodes) {
        List<Transaction> transactions = new ArrayList<>();
        new TransactionCollector(transactions).collect(nodes);
        Map<String, FlowSample> samples = new LinkedHashMap<>();
        totalSize = 0;
        maxSize = 0;
        for (Transaction t : transactions) {
            String type = ContentTypes.getMimeType(t.getResponseHeader());
            // A LinkedHashMap keeps types in first-seen order, and List.sort is stable, so rows
            // that compare equal keep that order.
            FlowSample sample = samples.computeIfAbsent(type != null ? type : "unknown", k -> new FlowSample());
            sample.bytes += t.getTotalSize();
            sample.count++;
            totalSize += t.getTotalSize();
        }
        for (FlowSample sample : samples.values()) {
            // maxSize is the largest per-type byte sum: types with 300 and 700 bytes give maxSize
            // 700 and totalSize 1000.
            maxSize = Math.max(maxSize, sample.bytes);
        }
        // Records each row's type name so the names can follow their rows through the sort.
        Map<TypeSummaryRow, String> typeOf = new LinkedHashMap<>();
        rows.clear();
        for (Map.Entry<String, FlowSample> e : samples.entrySet()) {
            TypeSummaryRow row = new TypeSummaryRow(this).setFrom(e.getValue());
            typeOf.put(row, e.getKey());
            rows.add(row);
        }
        rows.sort(Collections.reverseOrder());
        types.clear();
        // Rebuilds the names in sorted order so that types.get(i) belongs to rows.get(i).
        for (TypeSummaryRow row : rows) {
            types.add(typeOf.get(row));
        }
        // Fired only after both lists are rebuilt, so the table never reads them out of step.
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        switch (column) {
            case 0:
                return types.get(row);
            case 1:
                return rows.get(row).getSummary();
            default:
                return rows.get(row).getDescription();
        }
    }
}
