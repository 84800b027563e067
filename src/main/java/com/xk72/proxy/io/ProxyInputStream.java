package com.xk72.proxy.io;

import java.nio.charset.StandardCharsets;

/**
 * The input stream of a proxied connection.
 */
public class ProxyInputStream {

    /**
     * One char per byte, so that byte sequences can be searched as strings.
     */
    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
