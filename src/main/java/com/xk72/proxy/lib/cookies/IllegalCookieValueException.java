package com.xk72.proxy.lib.cookies;

/**
 * A cookie name or attribute value that can't stand in a Set-Cookie header.
 */
public class IllegalCookieValueException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Object value;
    private final String reason;

    public IllegalCookieValueException(Object value, String reason) {
        // The message is the reason, then the value, e.g. "A cookie name must be a token: a b"; a
        // null value shows as "null".
        super(reason + ": " + value);
        this.value = value;
        this.reason = reason;
    }

    public Object getValue() {
        return value;
    }

    public String getReason() {
        return reason;
    }
}
