/*
 * Shows the data flow of the given model nodes as a bar chart of transfer rate over time, with one
 * series for request data and one for response data. view gathers the transactions under the
 * nodes, merges and sorts their flow records, and hands them to buildChart. buildChart turns each
 * record into a bar whose height is bytes per second and whose span is its time offset from the
 * earliest transaction start. The new chart replaces the previous one in the embedded chart panel,
 * and its axes are kept so that a later call with the same nodes can leave the user's zoom or pan
 * in place.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.utils.UIUtils;
import com.xk72.charles.gui.utils.AppearanceUtils;
import com.xk72.charles.gui.utils.FontUtils;
import com.xk72.charles.lib.SizeFormatter;
import com.xk72.charles.model.FlowRecord;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriodValue;
import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;

public class FlowChartPanel extends JPanel {
    /**
     * Created once with no chart; each view call swaps a new chart into this same panel.
     */
    private final ChartPanel thePanel;

    /**
     * Axes of the chart currently shown; view reads their auto-range state to tell whether the
     * user has zoomed or panned.
     */
    private ValueAxis domain, range;

    /**
     * Nodes last charted, compared element by element by reference against the next request.
     */
    private ModelNode[] currentNodes = null;

    public FlowChartPanel() {
        super();
        setLayout(new BorderLayout());
        // Preferred and minimum drawing size 160 by 90 and maximum 1920 by 1080, buffered, with
        // save, zoom and tool tips on and the properties and print entries off.
        thePanel = new ToolTipChartPanel(this,
                null,
                160, 90, 160, 90, 1920, 1080,
                true, false, true, false, true, true);
        add(thePanel, BorderLayout.CENTER);
        UIUtils.placeholderVoid();
    }

    public void view(ModelNode[] nodes) {
        boolean unchanged = false;
        // A repeat is detected only when a chart exists, at least one axis has left auto-range,
        // and both arrays are non-null and of equal length; in every other case the chart is
        // rebuilt.
        if (domain != null && range != null && (!domain.isAutoRange() || !range.isAutoRange()) &&
                currentNodes != null && nodes != null && currentNodes.length == nodes.length) {
            unchanged = true;
            // The same nodes means the same objects in the same order, so a reordered selection
            // counts as changed.
            for (int i = 0; i < nodes.length; i++)
                if (currentNodes[i] != nodes[i]) {
                    unchanged = false;
                    break;
                }
        }

        // keep the user's zoom/pan when the same nodes are shown again
        if (unchanged) return;
        currentNodes = nodes;

        List<Transaction> transactions = new ArrayList<>();
        TransactionCollector collector = new TransactionCollector(transactions);
        collector.collect(nodes);
        ArrayList<FlowRecord> requestFlow = new ArrayList<>();
        ArrayList<FlowRecord> responseFlow = new ArrayList<>();

        // start begins at Long.MAX_VALUE so that the first transaction's start time replaces it;
        // with no transactions it stays there, but then there are no records to offset by it.
        long start = Long.MAX_VALUE;
        long end = 0;
        boolean liveTransactions = false;

        for (Transaction t : transactions) {
            if (t.getEndTime() == null) {
                liveTransactions = true;
            } else if (t.getEndTime().getTime() > end) end = t.getEndTime().getTime();
            // The earliest start becomes the zero of the time axis in buildChart.
            if (t.getStartTime().getTime() < start) start = t.getStartTime().getTime();
            requestFlow.addAll(t.getRequestFlow().getData());
            responseFlow.addAll(t.getResponseFlow().getData());
        }

        if (liveTransactions) end = System.currentTimeMillis();
        requestFlow.trimToSize();
        // Both merged lists are sorted by FlowRecord's natural ordering, because they are appended
        // one transaction at a time.
        Collections.sort(requestFlow);
        responseFlow.trimToSize();
        Collections.sort(responseFlow);

        JFreeChart chart = buildChart(start, requestFlow, responseFlow);
        // Kept for the unchanged check at the next call.
        range = chart.getXYPlot().getRangeAxis();
        domain = chart.getXYPlot().getDomainAxis();
        thePanel.setChart(chart);

        // The listener paints the chart background, plot, tick labels and legend in dark or light
        // colours, depending on whether this component is dark.
        AppearanceUtils.addAppearanceListenerAndNotify(this, event -> {
            if (AppearanceUtils.isComponentDark(this)) {
                chart.setBackgroundPaint(new Color(49, 49, 51));
                chart.getPlot().setBackgroundPaint(new Color(49, 49, 51));
                chart.getXYPlot().getDomainAxis().setTickLabelPaint(Color.white);
                chart.getXYPlot().getRangeAxis().setTickLabelPaint(Color.white);
                chart.getLegend().setBackgroundPaint(new Color(59, 59, 61));
                chart.getLegend().setItemPaint(Color.white);
            } else {
                chart.setBackgroundPaint(new Color(237, 237, 237));
                chart.getPlot().setBackgroundPaint(Color.white);
                chart.getXYPlot().getDomainAxis().setTickLabelPaint(Color.black);
                chart.getXYPlot().getRangeAxis().setTickLabelPaint(Color.black);
                chart.getLegend().setBackgroundPaint(Color.white);
                chart.getLegend().setItemPaint(Color.black);
            }
        });
    }

    private static JFreeChart buildChart(long start,
                                         List<FlowRecord> requests, List<FlowRecord> responses) {
        SimpleTimePeriod period;
        TimePeriodValues requestValues = new TimePeriodValues("Request");
        TimePeriodValues responseValues = new TimePeriodValues("Response");

        for (FlowRecord tv : requests) {
            // Rate is bytes per second over an inclusive millisecond span. A record of 2000 bytes
            // from 100 to 599 lasts 500 ms and gives 2000 * 1000 / 500 = 4000. The added 1 also
            // keeps a record whose start equals its end from dividing by zero.
            double value = (double) (tv.bytes * 1000L) / (1L + tv.end - tv.start);
            // Offsets from the earliest start put the first transaction at zero on the domain
            // axis.
            period = new SimpleTimePeriod(tv.start - start, tv.end - start);
            requestValues.add(new TimePeriodValue(period, value));
        }

        for (FlowRecord tv : responses) {
            double value = (double) (tv.bytes * 1000L) / (1L + tv.end - tv.start);
            period = new SimpleTimePeriod(tv.start - start, tv.end - start);
            responseValues.add(new TimePeriodValue(period, value));
        }

        TimePeriodValuesCollection collection = new TimePeriodValuesCollection();
        // Series order sets the indexes used below: 0 is Request and 1 is Response.
        collection.addSeries(requestValues);
        collection.addSeries(responseValues);

        Font axisTickFont = FontUtils.deriveFont(FontUtils.getFont("Table"), 0.85f);
        SizeFormatter formatter = new SizeFormatter();
        formatter.configure();
        formatter.prepare();

        NumberAxis domain = new NumberAxis();
        domain.setTickLabelFont(axisTickFont);
        domain.setAutoRangeIncludesZero(true);
        // Domain values are millisecond offsets, labelled through the size formatter's tick
        // format.
        domain.setNumberFormatOverride(new TickNumberFormat(formatter));

        NumberAxis range = new NumberAxis();
        range.setTickLabelFont(axisTickFont);
        range.setAutoRangeIncludesZero(true);
        NumberFormat rangeNumberFormat = new RateNumberFormat(formatter);
        range.setNumberFormatOverride(rangeNumberFormat);
        // The same rate format serves the tick labels, the tick unit choices and the tool tips, so
        // all three show rates alike.
        range.setStandardTickUnits(new ByteTickUnits(rangeNumberFormat));

        XYBarRenderer renderer = new XYBarRenderer();
        renderer.setBarPainter(new StandardXYBarPainter());
        // Both colours carry an alpha channel, so overlapping request and response bars stay
        // visible.
        renderer.setSeriesPaint(0, new Color(0xaf3d32d8, true));
        renderer.setSeriesPaint(1, new Color(0xafd73a32, true));
        renderer.setShadowVisible(false);
        renderer.setDefaultToolTipGenerator(new FlowToolTipGenerator(formatter, rangeNumberFormat));

        XYPlot plot = new XYPlot(collection, domain, range, renderer);
        plot.setDomainPannable(true);
        plot.setRangePannable(true);
        plot.setDomainZeroBaselineVisible(false);
        plot.setRangeZeroBaselineVisible(true);

        // The legend is built here and handed to LegendOnRightChart, with createLegend false so
        // that the chart adds no legend of its own.
        LegendTitle legend = new LegendTitle(plot);
        legend.setMargin(new RectangleInsets(1, 1, 1, 1));
        legend.setFrame(new LineBorder(plot.getOutlinePaint(), new BasicStroke(1f),
                new RectangleInsets(1, 1, 1, 1)));
        legend.setBackgroundPaint(Color.white);
        legend.setItemFont(axisTickFont);

        LegendOnRightChart chart = new LegendOnRightChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false, legend);
        chart.setAntiAlias(true);
        chart.setTextAntiAlias(true);
        // Replaces the true set just above with the desktop text antialiasing hint, where the
        // platform gives one.
        Object textAntiAlias = UIUtils.getDesktopRenderingHints() != null ? UIUtils.getDesktopRenderingHints().get(RenderingHints.KEY_TEXT_ANTIALIASING) : null;
        if (textAntiAlias != null) chart.setTextAntiAlias(textAntiAlias);
        return chart;
    }
}
