/*
 * Checked exception raised when an authenticator cannot supply credentials, for example for an
 * unsupported mode or a retry.
 */
package com.xk72.charles.security;

public class PasswordAuthenticatorException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    public PasswordAuthenticatorException(String message) {
        super(message);
    }
    
    public PasswordAuthenticatorException(String message, Throwable cause) {
        super(message, cause);
    }

}
