package com.xk72.amf.rpc;

import com.xk72.charles.model.Transaction;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Shared helpers: date format, and the durations and speeds of a transaction. A duration is in
 * milliseconds and a speed in bytes per second; either is null while it can't be known. A
 * transaction still in progress is measured up to {@code now}, when given.
 */
public final class AMFRPC {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private AMFRPC() {
    }

    public static String formatDate(Date date) {
        return DATE_FORMAT.format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    public static Long getDuration(Transaction t, Long now) {
        return between(t.getStartTime(), t.getEndTime(), now);
    }

    public static Long getRequestDuration(Transaction t, Long now) {
        return between(t.getRequestBeginTime(), t.getRequestCompleteTime(), now);
    }

    public static Long getResponseDuration(Transaction t, Long now) {
        return between(t.getResponseBeginTime(), t.getEndTime(), now);
    }

    /**
     * The time from the end of the request to the start of the response.
     */
    public static Long getLatency(Transaction t, Long now) {
        return between(t.getRequestCompleteTime(), t.getResponseBeginTime(), now);
    }

    public static Double getOverallSpeed(Transaction t, Long now) {
        return speed(t.getTotalSize(), getDuration(t, now));
    }

    public static Double getRequestSpeed(Transaction t, Long now) {
        return speed(t.getTotalRequestSize(), getRequestDuration(t, now));
    }

    public static Double getResponseSpeed(Transaction t, Long now) {
        return speed(t.getTotalResponseSize(), getResponseDuration(t, now));
    }

    private static Long between(Date from, Date to, Long now) {
        if (from == null) {
            return null;
        }
        if (to == null) {
            return now != null ? now - from.getTime() : null;
        }
        return to.getTime() - from.getTime();
    }

    private static Double speed(long bytes, Long millis) {
        return millis != null && millis > 0 ? bytes * 1000.0 / millis : null;
    }
}
