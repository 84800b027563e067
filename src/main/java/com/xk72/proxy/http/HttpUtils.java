package com.xk72.proxy.http;

/**
 * HTTP helpers.
 */
public final class HttpUtils {

    public static class UnsupportedProtocolException extends Exception {

        public UnsupportedProtocolException(String protocol) {
            super("Unsupported protocol: " + protocol);
        }
    }

    private HttpUtils() {
    }

    /**
     * The default port of the protocol.
     */
    public static int sZNF(String protocol) throws UnsupportedProtocolException {
        if ("http".equals(protocol) || "ws".equals(protocol)) {
            return 80;
        } else if ("https".equals(protocol) || "wss".equals(protocol)) {
            return 443;
        }
        throw new UnsupportedProtocolException(protocol);
    }
}
