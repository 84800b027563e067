package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.transaction.general.TransactionView;
import com.xk72.charles.model.ModelNode;

import java.awt.BorderLayout;

/**
 * The Chart tab of several transactions: their request and response rates over time.
 */
public class ChartView extends TransactionView {

    /**
     * One chart for the life of the view; each setNodes call replaces what it plots.
     */
    private final FlowChartPanel chart = new FlowChartPanel();

    public ChartView() {
        add(chart, BorderLayout.CENTER);
    }

    @Override
    public String getTitle() {
        return "Chart";
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        chart.view(nodes);
    }

    /**
     * Keeps the chart: it is made once, and setNodes refills it.
     */
    @Override
    public void clear() {
    }
}
