package com.xk72.charles.lib;

import java.util.Date;

/**
 * Formats values for showing to a person.
 */
public interface DisplayFormatter {

    /**
     * The time of day, e.g. "14:03:27".
     */
    String formatTimeOfDay(Date date);

    /**
     * The date and time in full, e.g. "Tue, 5 Mar 2024 14:03:27.512 CET".
     */
    String formatDateTime(Date date);

    /**
     * A number of bytes, e.g. "532 bytes", "1.50 KB", "2.00 MB".
     */
    String formatByteSize(long bytes);

    /**
     * A fraction as a percentage, e.g. 0.4 gives "40%".
     */
    String formatPercentage(double fraction);
}
