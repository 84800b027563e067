package com.xk72.util.format;

/**
 * Text that a formatter can't lay out, such as an unterminated string or unbalanced braces.
 */
public class FormatterException extends Exception {

    /**
     * The formatters mostly put the character offset in the input into the message.
     */
    public FormatterException(String message) {
        super(message);
    }
}
