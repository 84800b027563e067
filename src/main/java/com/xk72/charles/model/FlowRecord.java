package com.xk72.charles.model;

/**
 * Bytes transferred over a span of time: from start to end, both inclusive, in milliseconds since
 * the epoch. Records order by start, then end.
 */
public class FlowRecord implements Comparable<FlowRecord> {

    public long bytes;
    public long start;
    public long end;

    public FlowRecord(long bytes, long start, long end) {
        this.bytes = bytes;
        this.start = start;
        this.end = end;
    }

    @Override
    public int compareTo(FlowRecord o) {
        // Long.compare cannot overflow the way a subtraction could. Ties on start are broken by
        // end.
        return start != o.start ? Long.compare(start, o.start) : Long.compare(end, o.end);
    }
}
