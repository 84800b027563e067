/*
 * Carries either a message text or an underlying cause; the fixed serialVersionUID is there
 * because exceptions are serializable.
 */
package com.xk72.charles.validator;

/**
 * A document could not be checked.
 */
public class ValidatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidatorException(String message) {
        super(message);
    }

    public ValidatorException(Throwable cause) {
        super(cause);
    }
}
