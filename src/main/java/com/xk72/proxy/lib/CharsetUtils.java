package com.xk72.proxy.lib;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character set helpers for encoding text.
 */
public final class CharsetUtils {

    private CharsetUtils() {
    }

    /**
     * The text's bytes in the named character set.
     */
    public static byte[] encode(String text, String charset) {
        // Charset.forName throws for an unknown or illegal name instead of falling back to a
        // default.
        return text.getBytes(Charset.forName(charset));
    }

    /**
     * An encoded name joined to its value as "name=value", the value in UTF-8.
     */
    public static byte[] joinNameValue(byte[] name, String value) {
        byte[] encodedValue = value.getBytes(StandardCharsets.UTF_8);
        // For example, a 2-byte name "id" and the value "é" (2 bytes in UTF-8) give 2 + 1 + 2 = 5
        // bytes.
        byte[] result = new byte[name.length + 1 + encodedValue.length];
        System.arraycopy(name, 0, result, 0, name.length);
        result[name.length] = '=';
        System.arraycopy(encodedValue, 0, result, name.length + 1, encodedValue.length);
        return result;
    }

    /**
     * Whether the MIME type (lower case, without parameters) is one of JavaScript's.
     */
    public static boolean isJavaScript(String mimeType) {
        // The matches are exact, so a type with parameters or in upper case, such as
        // "Text/JavaScript", is not matched.
        return mimeType != null && (mimeType.equals("text/javascript") || mimeType.equals("application/javascript")
                || mimeType.equals("application/x-javascript") || mimeType.equals("text/ecmascript") || mimeType.equals("application/ecmascript"));
    }
}
