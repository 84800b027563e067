package com.xk72.charles.gui.transaction.chart;

/**
 * The bytes and the number of transactions of one content type.
 */
public class FlowSample {

    /**
     * Sums getTotalSize over many transactions, so it is a long.
     */
    long bytes;
    int count;
}
