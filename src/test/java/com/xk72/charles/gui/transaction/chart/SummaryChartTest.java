/*
 * Checks, on the Swing event thread, that the summary view groups transactions by response content
 * type with count and byte share, and that the chart view plots request and response transfer
 * rates with tooltips. The helper gives every transaction the same phase offsets and a 100-byte
 * request, so the expected percentages, rates and times follow from the start times and response
 * sizes passed in.
 */
package com.xk72.charles.gui.transaction.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.gui.DialogScript;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.Test;

class SummaryChartTest {

    /**
     * Builds a finished transaction with fixed offsets from start: the request is done at +100 ms,
     * the response begins at +200 ms and ends at +400 ms. The charset suffix on Content-Type is
     * there because the summary is expected to list only the bare type, such as text/html.
     */
    static Transaction tx(String type, long start, long size) {
        Transaction t = new Transaction();
        HttpFields response = new HttpFields();
        response.addField("Content-Type", type + "; charset=UTF-8");
        t.setResponseHeader(response);
        t.setStartTime(new Date(start));
        t.setRequestCompleteTime(new Date(start + 100));
        t.setResponseBeginTime(new Date(start + 200));
        t.setEndTime(new Date(start + 400));
        t.setRequestSize(100);
        t.setResponseSize(size);
        return t;
    }

    @Test
    void summaryListsTypesWithCountAndBytesAndChartPlotsRatesWithTooltips() throws Exception {
        // Byte totals include the 100-byte requests: text/html is 100+900 plus 100+500, which is
        // 1600; image/png is 100+400, which is 500; the total is 2100.
        ModelNode[] nodes = { tx("text/html", 1000, 900), tx("image/png", 1500, 400), tx("text/html", 2000, 500) };
        // Carries the table and the chart out of the event-thread task, so the assertions below
        // run on the test thread.
        Object[] views = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            SummaryView summary = new SummaryView();
            ChartView chart = new ChartView();
            // the frame clears its tabs while one transaction is shown, before several are
            summary.clear();
            chart.clear();
            summary.setNodes(nodes);
            chart.setNodes(new ModelNode[] { nodes[0] });
            // The count is taken once a first chart exists, so the check that follows shows
            // whether replacing that chart adds another listener.
            int appearanceListeners = UIManager.getPropertyChangeListeners().length;
            chart.setNodes(nodes);
            // each new chart follows the appearance in place of the one before
            assertEquals(appearanceListeners, UIManager.getPropertyChangeListeners().length);
            views[0] = DialogScript.find(summary, JTable.class::isInstance);
            views[1] = ((ChartPanel) DialogScript.find(chart, ChartPanel.class::isInstance)).getChart();
        });
        JTable table = (JTable) views[0];
        assertEquals(2, table.getRowCount());
        // most frequent first: 2 of the 3 transactions, 1600 of the 2100 bytes
        assertEquals("text/html", table.getValueAt(0, 0));
        // 1600 / 2100 = 0.7619, shown as 76.2%; 1600 / 1024 = 1.5625, shown as 1.56 KB.
        assertEquals("76.2% (1.56 KB)", table.getValueAt(0, 1));
        assertEquals("76.2% 1,600 bytes Count 2", table.getValueAt(0, 2));
        assertEquals("image/png", table.getValueAt(1, 0));

        XYPlot plot = ((org.jfree.chart.JFreeChart) views[1]).getXYPlot();
        XYDataset data = plot.getDataset();
        assertEquals("Request", data.getSeriesKey(0));
        // The request series and the response series each hold one item per transaction.
        assertEquals(3, data.getItemCount(0));
        assertEquals(3, data.getItemCount(1));
        // 100 bytes over 0-99 ms is 1000 B/s; the second response starts 700 ms after the first request
        assertEquals(1000.0, data.getYValue(0, 0), 0.01);
        // Series 1, item 1 is the image/png response, which runs from 1700 to 1900; the tooltip
        // gives these times relative to the earliest start, 1000.
        String tip = plot.getRenderer().getDefaultToolTipGenerator().generateToolTip(data, 1, 1);
        assertTrue(tip.startsWith("Response: 700 ms - 900 ms (200 ms) 400 B ("), tip);
    }
}
