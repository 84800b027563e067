package com.xk72.charles.model;

import com.xk72.common.net.Location;

import java.util.Date;

/**
 * A node with a place and a time: a transaction, or a result that stands for one.
 */
public interface TimedLocatable {

    Date getStartTime();

    Date getEndTime();

    Location toLocation();

    Date getEarliestStartTime();

    Date getLatestTime();

    long getTotalRequestSize();

    long getTotalResponseSize();

    /**
     * In Transaction this includes the handshake and header sizes of both sides.
     */
    long getTotalSize();

    long getHandshakeSize();

    long getDuration();
}
