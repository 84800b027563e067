package com.xk72.lib;

/**
 * The operating system version ("os.version"), compared numerically part by part, so "10.10" is at
 * least "10.9".
 */
public class PlatformInfo {

    private static PlatformInfo instance;

    private final String version;

    PlatformInfo(String version) {
        this.version = version;
    }

    public static void initialize() {
        instance = new PlatformInfo(System.getProperty("os.version"));
    }

    /**
     * Null until {@link #initialize()} has run.
     */
    public static PlatformInfo getInstance() {
        return instance;
    }

    /**
     * Missing parts count as 0, so "10.10" equals "10.10.0". Only the leading digits of a part
     * count, so "6.1.0-18-amd64" reads as 6.1.0.
     */
    public boolean isVersionAtLeast(String minimum) {
        // split takes a regular expression, so the dot is escaped. A bare "." would match every
        // character.
        String[] have = version.split("\\.");
        String[] want = minimum.split("\\.");
        for (int i = 0; i < Math.max(have.length, want.length); i++) {
            int a = i < have.length ? number(have[i]) : 0;
            int b = i < want.length ? number(want[i]) : 0;
            if (a != b) {
                // The first differing part decides. For 10.10 against 10.9 the second part gives
                // 10 > 9, so true.
                return a > b;
            }
        }
        return true;
    }

    private static int number(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // A part with no leading digits, such as "beta", counts as 0.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
