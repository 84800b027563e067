package com.xk72.charles.gui.transaction.chart;

/**
 * A row of a statistics table: a value with its running sum, peak and the maximum it is measured
 * against, described in full and in short.
 */
public abstract class StatisticsRowBase {

    protected long sum;
    protected long value;
    protected long peak;
    protected long maximum;

    public abstract String getDescription();

    public abstract String getSummary();

    /**
     * Anything that calls toString shows the short form.
     */
    @Override
    public String toString() {
        return getSummary();
    }
}
