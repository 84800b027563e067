/*
 * Answers password requests with one fixed password given at construction, and only in ASK mode.
 */
package com.xk72.charles.security;

import org.eclipse.jdt.annotation.Nullable;

public final class FixedPasswordAuthenticator implements PasswordAuthenticator {

    private final char[] password;
    
    public FixedPasswordAuthenticator(char[] password) {
        this.password = password;
    }
    
    @Override
    public final @Nullable PasswordCredentials authenticate(String id, Mode mode, int retries, PasswordPrompt prompt) throws PasswordAuthenticatorException {
        if (mode != Mode.ASK) {
            throw new PasswordAuthenticatorException("Unsupported mode: " + mode);
        }
        
        // Only the first attempt gets the password; a caller retrying after a failure gets an
        // exception instead, since offering the same fixed password again would fail the same way.
        if (retries == 0) {
            return new PasswordCredentials(password, false, false, false);
        }
        
        throw new PasswordAuthenticatorException("Multiple attempts are not supported");
    }

    @Override
    public final boolean supports(Mode mode) {
        return mode == Mode.ASK;
    }

}
