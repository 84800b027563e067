package com.xk72.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Makes every line end with "\n", whatever the platform that wrote it.
     */
    public static String normalize(String s) {
        // "\r\n" goes first; otherwise it would become two line ends.
        return s.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Plain text, not a regular expression, and every occurrence is replaced.
     */
    public static String replace(String s, String target, String replacement) {
        return s.replace(target, replacement);
    }
}
