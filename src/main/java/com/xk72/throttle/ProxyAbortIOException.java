package com.xk72.throttle;

import java.io.IOException;

/**
 * Relaying was stopped on purpose while bytes were in flight.
 */
public class ProxyAbortIOException extends IOException {

    /**
     * Being an IOException, it can be caught wherever a broken connection is.
     */
    public ProxyAbortIOException(String message) {
        super(message);
    }
}
