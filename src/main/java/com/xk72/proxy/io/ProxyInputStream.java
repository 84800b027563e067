package com.xk72.proxy.io;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The input stream of a proxied connection.
 */
public class ProxyInputStream extends DataInputStream {

    public ProxyInputStream(InputStream in) {
        super(in);
    }

    /**
     * The stream that this one reads from.
     */
    public InputStream getSource() {
        // in is the field of FilterInputStream.
        return in;
    }

    /**
     * One char per byte, so that byte sequences can be searched as strings.
     */
    public static String bytesToString(byte[] bytes) {
        // ISO-8859-1 maps each byte 0 to 255 to the char of that value, so nothing is lost.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
