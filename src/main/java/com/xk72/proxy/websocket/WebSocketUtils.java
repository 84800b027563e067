/*
 * Turns the raw values of a WebSocket handshake's extensions header into extension objects, each
 * holding a name and its parameter strings in header order.
 */
package com.xk72.proxy.websocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * WebSocket helpers.
 */
public final class WebSocketUtils {

    private WebSocketUtils() {
    }

    /**
     * Reads the Sec-WebSocket-Extensions values of a handshake: extensions separated by commas,
     * each with parameters separated by semicolons.
     */
    public static com.xk72.charles.ssl.WebSocketExtension[] parseExtensions(String[] headerValues) {
        List<com.xk72.charles.ssl.WebSocketExtension> extensions = new ArrayList<>();
        if (headerValues != null) {
            for (String value : headerValues) {
                for (String extension : value.split(",")) {
                    // Trimming first and then splitting on semicolons together with the spaces
                    // around them turns " a ; b=1 " into the name "a" and the single parameter
                    // "b=1".
                    String[] parts = extension.trim().split("\\s*;\\s*");
                    // An empty name adds nothing, as with a blank value or an empty item between
                    // two commas; a null array yields an empty result.
                    if (!parts[0].isEmpty()) {
                        extensions.add(new com.xk72.charles.ssl.WebSocketExtension(parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
                    }
                }
            }
        }
        return extensions.toArray(new com.xk72.charles.ssl.WebSocketExtension[0]);
    }
}
