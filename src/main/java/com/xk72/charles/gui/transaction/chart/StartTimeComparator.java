/*
 * Orders FlowSample objects by ascending byte count, with equal counts comparing as 0; any other
 * type fails the cast with a ClassCastException.
 */
package com.xk72.charles.gui.transaction.chart;

import java.util.Comparator;

final class StartTimeComparator implements Comparator {
    public final int compare(Object o1, Object o2) {
        FlowSample f1 = (FlowSample) o1;
        FlowSample f2 = (FlowSample) o2;
        long b1 = f1.bytes;
        long b2 = f2.bytes;
        if (b1 < b2) return -1;
        if (b1 > b2) return +1;
        return 0;
    }
}
