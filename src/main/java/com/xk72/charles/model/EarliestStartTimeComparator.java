package com.xk72.charles.model;

import java.util.Comparator;
import java.util.Date;

/**
 * Allows ModelNodes to be compared on the basis of their earliest starting times. (For sorting things into chronological order.)<br>
 * <br>
 *
 */
public final class EarliestStartTimeComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        // Both arguments must be ModelNodes, or the cast throws ClassCastException.
        ModelNode n1 = (ModelNode)o1;
        ModelNode n2 = (ModelNode)o2;

        Date t1 = n1.getEarliestStartTime();
        Date t2 = n2.getEarliestStartTime();

        // Covers two nulls as well as the same Date instance.
        if (t1 == t2) {
            return 0;
        } else if (t1 == null) {
            // Nodes with no start time sort before all nodes that have one.
            return -1;
        } else if (t2 == null) {
            return 1;
        } else {
            return t1.compareTo(t2);
        }
    }

}
