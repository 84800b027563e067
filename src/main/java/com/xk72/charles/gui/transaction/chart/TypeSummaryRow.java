/*
 * Statistics row for one content type, filled from a FlowSample and shown as its share of the
 * model's total size together with its count. Rows order by that count.
 */
package com.xk72.charles.gui.transaction.chart;

public class TypeSummaryRow extends StatisticsRowBase implements Comparable {
    private int count;

    private ChartTypeTableModel model;

    public TypeSummaryRow(ChartTypeTableModel _model) {
        super();
        model = _model;
    }

    /**
     * Resets the inherited fields so the row can be reused: sum and peak go to 0, value to the
     * sample's bytes, and maximum to the model's largest size. Returns this for chaining.
     */
    public final TypeSummaryRow setFrom(FlowSample sample) {
        sum = 0;
        value = sample.bytes;
        peak = 0;
        maximum = model.maxSize;
        count = sample.count;
        return this;
    }

    @Override
    public final String getDescription() {
        StringBuffer sb = new StringBuffer();
        // The share is value divided by the model's total size; a total of 0 yields Infinity or
        // NaN, since the division is done in double.
        sb.append(model.formatter.formatPercent((double)value / model.totalSize));
        sb.append(" ");
        sb.append(model.formatter.formatByteCount(value));
        sb.append(" Count ");
        sb.append(count);
        return sb.toString();
    }

    @Override
    public final String getSummary() {
        return model.formatter.formatPercent((double)value / model.totalSize) +
                " (" + model.formatter.formatSize(value) + ")";
    }

    /**
     * Ascending by count; rows with equal counts compare as 0.
     */
    public int compareTo(Object o) {
        TypeSummaryRow other = (TypeSummaryRow) o;
        if (this.count > other.count) return 1;
        if (this.count < other.count) return -1;
        return 0;
    }

}
