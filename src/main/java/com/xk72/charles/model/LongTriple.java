/*
 * Holds three immutable longs and orders instances by the first value alone; for example (5,9,9)
 * and (5,0,0) compare as equal.
 */
package com.xk72.charles.model;

public final class LongTriple implements Comparable {
    public final long first;
    public final long second;
    public final long third;
    public LongTriple(long first, long second, long third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
    @Override
    public final int compareTo(Object obj) {
        LongTriple other = (LongTriple)obj;
        return Long.compare(first, other.first);
    }
}
