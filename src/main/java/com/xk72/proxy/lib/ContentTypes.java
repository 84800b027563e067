package com.xk72.proxy.lib;

import com.xk72.proxy.Fields;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the Content-Type of a header block and turns bodies into text and back. Without a
 * charset, text is UTF-8.
 */
public final class ContentTypes {

    private ContentTypes() {
    }

    /**
     * The mime type without parameters, in lower case, or null.
     */
    public static String getMimeType(Fields fields) {
        String contentType = fields != null ? fields.getField("Content-Type") : null;
        if (contentType == null) {
            return null;
        }
        int semi = contentType.indexOf(';');
        // For example, "Text/HTML; charset=UTF-8" gives "text/html"; a value that is blank before
        // any ';' gives null.
        String mimeType = (semi >= 0 ? contentType.substring(0, semi) : contentType).trim().toLowerCase(Locale.ROOT);
        return mimeType.isEmpty() ? null : mimeType;
    }

    /**
     * A Content-Type header value made fit to parse: trimmed and without a trailing ';', or null
     * when there is none.
     */
    public static String normalize(String contentType) {
        if (contentType == null) {
            return null;
        }
        String s = contentType.trim();
        // The loop removes any run of trailing semicolons with spaces between them, so "text/html
        // ; ;" becomes "text/html".
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s.isEmpty() ? null : s;
    }

    /**
     * Whether the mime type without parameters is JSON: its subtype is "json", or has a "+json"
     * suffix or a "json+" prefix (application/json+protobuf).
     */
    public static boolean isJson(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // Without a '/', indexOf gives -1 and the whole type is taken as the subtype.
        String subtype = mimeType.substring(mimeType.indexOf('/') + 1).toLowerCase(Locale.ROOT);
        return subtype.equals("json") || subtype.endsWith("+json") || subtype.startsWith("json+");
    }

    /**
     * Whether the mime type (as getMimeType gives it) is XML: text/xml, application/xml or a
     * "+xml" type.
     */
    public static boolean isXmlType(String mimeType) {
        return mimeType != null && (mimeType.equals("text/xml") || mimeType.equals("application/xml") || mimeType.endsWith("+xml"));
    }

    /**
     * The charset parameter of the Content-Type, or null.
     */
    public static String getCharset(Fields fields) {
        String contentType = fields != null ? fields.getField("Content-Type") : null;
        if (contentType == null) {
            return null;
        }
        // Only the first charset parameter counts, and eq > 0 skips parts that have no name before
        // the '='.
        for (String param : contentType.split(";")) {
            int eq = param.indexOf('=');
            if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                String charset = param.substring(eq + 1).trim();
                // The length check keeps a lone '"' from being taken as both quotes; an empty or
                // "\"\"" charset gives null.
                if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\"")) {
                    charset = charset.substring(1, charset.length() - 1);
                }
                return charset.isEmpty() ? null : charset;
            }
        }
        return null;
    }

    /**
     * Decodes the bytes; bytes that are not valid in the charset become U+FFFD.
     */
    public static String decodeText(String charset, byte[] bytes) {
        try {
            // With REPLACE for both errors, decode doesn't throw, so the catch only turns the
            // checked exception into an unchecked one.
            return toCharset(charset).newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text's bytes in the charset, or in UTF-8 when the charset is null, unsupported or
     * illegally named.
     */
    public static byte[] getBytes(String charset, String text) {
        return text.getBytes(toCharset(charset));
    }

    /**
     * Charset.isSupported throws IllegalCharsetNameException, an IllegalArgumentException, for an
     * illegal name, so that case also falls back to UTF-8.
     */
    private static Charset toCharset(String charset) {
        try {
            if (charset != null && Charset.isSupported(charset)) {
                return Charset.forName(charset);
            }
        } catch (IllegalArgumentException e) {
            // an illegal charset name: use the default
        }
        return StandardCharsets.UTF_8;
    }
}
