package com.xk72.charles.lib;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats byte counts, sizes, rates, percentages and times for charts and summaries. Call
 * configure() (takes the formatting locale) and prepare() (builds the formats) before use.
 */
public class SizeFormatter {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    /**
     * Locale.ROOT applies until configure(), so output doesn't depend on the machine before then.
     */
    private Locale locale = Locale.ROOT;
    private DecimalFormat decimal;
    private NumberFormat whole;
    private NumberFormat percent;

    /**
     * A change here has no effect until prepare() runs again.
     */
    public void configure() {
        locale = Locale.getDefault(Locale.Category.FORMAT);
    }

    public void prepare() {
        decimal = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(locale));
        whole = NumberFormat.getIntegerInstance(locale);
        percent = NumberFormat.getPercentInstance(locale);
        // At most one decimal, e.g. 0.1234 gives "12.3%".
        percent.setMaximumFractionDigits(1);
    }

    /**
     * A size in 1024-based units, e.g. 1536 gives "1.50 KB" and 500 gives "500 B".
     */
    public String formatSize(long bytes) {
        return scaled(bytes, "");
    }

    public String formatBytes(long bytes) {
        return formatSize(bytes);
    }

    /**
     * The exact count, e.g. "1,536 bytes".
     */
    public String formatByteCount(long bytes) {
        return whole.format(bytes) + " bytes";
    }

    /**
     * A rate in bytes per second, always with two decimals, e.g. "128.00 KB/s".
     */
    public String formatRate(float bytesPerSecond) {
        double value = bytesPerSecond;
        int unit = 0;
        // Scaling stops at TB, so a larger rate stays in TB, e.g. "2048.00 TB/s". Rates under 1024
        // keep two decimals, e.g. "500.00 B/s".
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return decimal.format(value) + " " + UNITS[unit] + "/s";
    }

    /**
     * A fraction as a percentage, e.g. 0.125 gives "12.5%".
     */
    public String formatPercent(double fraction) {
        return percent.format(fraction);
    }

    /**
     * A time in milliseconds: "250 ms" under a second, else seconds, e.g. "1.50 s".
     */
    public String formatTick(long millis) {
        StringBuilder sb = new StringBuilder();
        appendValue(sb, millis);
        return sb.toString();
    }

    public void appendValue(StringBuilder sb, long millis) {
        // Under a second the time is shown in whole ms. Otherwise it is seconds with the locale's
        // decimal mark, e.g. 1500 gives "1.50 s".
        if (Math.abs(millis) < 1000) {
            sb.append(millis).append(" ms");
        } else {
            sb.append(decimal.format(millis / 1000.0)).append(" s");
        }
    }

    private String scaled(long bytes, String suffix) {
        // Under 1024 the whole count is shown without decimals, e.g. "500 B", and negative values
        // likewise.
        if (Math.abs(bytes) < 1024) {
            return bytes + " B" + suffix;
        }
        double value = bytes;
        int unit = 0;
        // Divides until under 1024 or at TB, e.g. 1536 / 1024 = 1.5 gives "1.50 KB".
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return decimal.format(value) + " " + UNITS[unit] + suffix;
    }
}
