package com.xk72.proxy.http;

/**
 * A header block that can't be parsed.
 */
public class HttpFieldsException extends Exception {

    /**
     * The message is the only detail kept; HttpExchange copies it into an IOException.
     */
    public HttpFieldsException(String message) {
        super(message);
    }
}
