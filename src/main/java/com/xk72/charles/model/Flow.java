package com.xk72.charles.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The transfer of one side of a transaction over time, as FlowRecords.
 */
public class Flow {

    private final List<FlowRecord> data = new ArrayList<>();

    /**
     * One record of the bytes from begin to complete (exclusive), none while either time is
     * unknown.
     */
    Flow(long bytes, Date begin, Date complete) {
        // Without both times the flow has no records.
        if (begin != null && complete != null) {
            long start = begin.getTime();
            // Complete is exclusive, so the end is one millisecond before it, but never before
            // start. Begin 1000 and complete 1500 give 1000..1499. Complete 1000 gives 1000..1000.
            data.add(new FlowRecord(bytes, start, Math.max(start, complete.getTime() - 1)));
        }
    }

    public Collection<FlowRecord> getData() {
        return data;
    }
}
