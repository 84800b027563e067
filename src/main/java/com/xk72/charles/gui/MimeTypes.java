package com.xk72.charles.gui;

/**
 * The icon that stands for a MIME type.
 */
public final class MimeTypes {

    private MimeTypes() {
    }

    /**
     * The icon name of a MIME type (parameters allowed), e.g. "image" for image/png and "html" for
     * text/html; null when no icon stands for it.
     */
    public static String iconNameFor(String mimeType) {
        // Must not be null. Parameters are cut and the rest is trimmed and lowercased, so
        // "Text/HTML; charset=UTF-8" gives "html".
        int semi = mimeType.indexOf(';');
        String type = (semi >= 0 ? mimeType.substring(0, semi) : mimeType).trim().toLowerCase();
        // Order matters: "image/svg+xml" gives "image" and "application/xhtml+xml" gives "html"
        // before the "+xml" test.
        if (type.startsWith("image/")) {
            return "image";
        } else if (type.equals("text/html") || type.equals("application/xhtml+xml")) {
            return "html";
        } else if (type.equals("text/css")) {
            return "css";
        } else if (type.contains("javascript") || type.contains("ecmascript")) {
            return "script";
        } else if (type.equals("application/json") || type.endsWith("+json")) {
            return "json";
        } else if (type.equals("text/xml") || type.equals("application/xml") || type.endsWith("+xml")) {
            return "xml";
        } else if (type.startsWith("text/")) {
            return "text";
        }
        return null;
    }
}
