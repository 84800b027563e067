/*
 * Contract for getting a password for an id, either to open something existing (ASK) or to set a
 * new one (CREATE); callers report working credentials back through accepted.
 */
package com.xk72.charles.security;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public interface PasswordAuthenticator {
    
    @Nullable PasswordCredentials authenticate(String id, Mode mode, int attempt, PasswordPrompt prompt) throws PasswordAuthenticatorException;
    
    boolean supports(Mode mode);
    
    /**
     * Called once the caller has checked credentials from authenticate and they worked.
     */
    default void accepted(String id, PasswordCredentials credentials) {
    }
    
    static PasswordPrompt newPrompt() {
        return new PasswordPrompt();
    }

    public enum Mode {
        ASK,
        CREATE
    }
}
