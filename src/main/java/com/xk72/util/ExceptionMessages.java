package com.xk72.util;

/**
 * Texts of exceptions fit to show a user.
 */
public final class ExceptionMessages {

    private ExceptionMessages() {
    }

    /**
     * The exception's message, or the name of its kind when it has none.
     */
    public static String getMessage(Throwable e) {
        String message = e.getMessage();
        // An empty message counts as none, so new IOException() shows as "IOException".
        return message != null && !message.isEmpty() ? message : e.getClass().getSimpleName();
    }
}
