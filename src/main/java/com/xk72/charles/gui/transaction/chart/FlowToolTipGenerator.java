/*
 * Builds the tool tip for one bar of the flow chart: series name, time span, duration, byte count
 * and rate. It undoes the rate computation in FlowChartPanel.buildChart to recover the byte count
 * from the stored rate and the bar's span.
 */
package com.xk72.charles.gui.transaction.chart;

import java.text.NumberFormat;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;
import org.jfree.data.xy.XYDataset;

import com.xk72.charles.lib.SizeFormatter;

final class FlowToolTipGenerator implements XYToolTipGenerator {
    private SizeFormatter formatter;
    private NumberFormat numberFormat;
    /**
     * Reused for every tool tip and cleared at the start of each call.
     */
    private StringBuilder buffer;

    FlowToolTipGenerator(SizeFormatter _formatter, NumberFormat _numberFormat) {
        formatter = _formatter;
        numberFormat = _numberFormat;
        buffer = new StringBuilder();
    }

    public final String generateToolTip(XYDataset dataset, int series, int item) {
        buffer.setLength(0);

        // Assumes the dataset is the TimePeriodValuesCollection that buildChart creates.
        TimePeriodValues collection = ((TimePeriodValuesCollection) dataset).getSeries(series);
        buffer.append(collection.getKey());
        buffer.append(':');
        buffer.append(' ');

        TimePeriod period = collection.getTimePeriod(item);
        long start = period.getStart().getTime();
        long end = period.getEnd().getTime();
        double rate = collection.getValue(item).doubleValue();
        // Inverse of the bar height: a span of 100 to 599 at 4000 bytes per second gives (599 + 1
        // - 100) * 4000 / 1000 = 2000 bytes.
        long bytes = (long) ((end + 1 - start) * rate / 1000.0);

        formatter.appendValue(buffer, start);
        buffer.append(" - ");
        formatter.appendValue(buffer, end + 1);
        buffer.append(" (");
        formatter.appendValue(buffer, end + 1 - start);
        buffer.append(") ");
        buffer.append(formatter.formatBytes(bytes));
        buffer.append(" (");
        buffer.append(numberFormat.format(rate));
        buffer.append(")");

        return buffer.toString();
    }
}
