package com.xk72.util;

/**
 * File name helpers.
 */
public final class FileNameUtil {

    private FileNameUtil() {
    }

    /**
     * Whether the string is null or empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Drops the characters that a file name may not hold on common systems (path separators,
     * {@code : * ? " < > |} and control characters), so "a/b:c?.txt" becomes "abc.txt".
     */
    public static String sanitizeFileName(String name) {
        // The name must not be null, and the result may be empty when every character is dropped.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
    }
}
