/*
 * Formats dates with the default time zone and locale, byte counts in 1024-based units, and
 * fractions as rounded whole percentages.
 */
package com.xk72.charles.lib;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The formats of the user's time zone. One instance is for one thread, as its formats are.
 */
public class DefaultDisplayFormatter implements DisplayFormatter {

    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
    private final SimpleDateFormat full = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss.SSS zzz");

    @Override
    public String formatTimeOfDay(Date date) {
        return time.format(date);
    }

    @Override
    public String formatDateTime(Date date) {
        return full.format(date);
    }

    @Override
    public String formatByteSize(long bytes) {
        // Below 1024 the count stays exact. MB is the largest unit, so 5 GB shows as 5120.00 MB.
        // The decimal separator follows the default locale.
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        if (bytes < 1024 * 1024) {
            return String.format("%.2f KB", bytes / 1024.0);
        }
        return String.format("%.2f MB", bytes / (1024.0 * 1024.0));
    }

    @Override
    public String formatPercentage(double fraction) {
        // Math.round rounds half up; for example 0.125 gives 12.5 and then "13%". Fractions above
        // 1 give more than 100%.
        return Math.round(fraction * 100) + "%";
    }
}
