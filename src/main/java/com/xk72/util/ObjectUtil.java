package com.xk72.util;

/**
 * Object helpers.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Equal by equals, with two nulls equal.
     */
    public static boolean areEqual(Object a, Object b) {
        // Only a is dereferenced, so b may be null.
        return a == null ? b == null : a.equals(b);
    }
}
