package com.xk72.proxy.http;

import java.io.IOException;

/**
 * The remote server closed the connection before it sent a response.
 */
public class RemoteServerClosedConnectionException extends IOException {

    /**
     * This is an IOException, so callers that handle I/O failures also handle this.
     */
    public RemoteServerClosedConnectionException(String message) {
        super(message);
    }
}
