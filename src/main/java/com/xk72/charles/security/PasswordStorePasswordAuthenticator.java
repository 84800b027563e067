package com.xk72.charles.security;

import com.xk72.charles.store.PasswordStoreException;
import com.xk72.charles.store.PasswordStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts a password store in front of a delegate authenticator: answers from the store first, and
 * saves the delegate's answers back into it once the caller reports them accepted.
 */
public final class PasswordStorePasswordAuthenticator implements PasswordAuthenticator {
    
    private static final Logger LOG = LoggerFactory.getLogger(PasswordStorePasswordAuthenticator.class.getName());
    
    private final PasswordStore passwordStore;
    private final PasswordAuthenticator delegate;
    private boolean alwaysStore;
    
    public PasswordStorePasswordAuthenticator(PasswordStore passwordStore, PasswordAuthenticator delegate) {
        this.passwordStore = passwordStore;
        this.delegate = delegate;
    }
    
    @Override
    public final PasswordCredentials authenticate(String id, Mode mode, int retries, PasswordPrompt prompt) throws PasswordAuthenticatorException {
        
        // The store is read only for ASK prompts marked rememberable, or when always-store is on.
        if (mode == Mode.ASK && (prompt.isRememberable() || alwaysStore) ) {
            try {
                char[] passwordChars = passwordStore.findPassword(id);
                if (passwordChars != null) {
                    // A stored password is offered only on the first attempt.
                    if (retries == 0) {
                        return new PasswordCredentials(passwordChars, false, true, true);
                    }
                    
                    // Counts the stored password as one used attempt, so the delegate's attempt
                    // numbers start at 0 after the stored password is rejected.
                    retries--;
                }
            } catch (PasswordStoreException e) {
                // Store failures are logged and the delegate is asked instead.
                LOG.warn("Failed to access password store", e);
            }
        }
        
        return delegate.authenticate(id, mode, retries, prompt);
    }
    
    @Override
    public final void accepted(String id, PasswordCredentials credentials) {
        // Saves credentials that request saving, or all credentials when always-store is on.
        if (credentials.shouldSave() || alwaysStore) {
            try {
                passwordStore.savePassword(id, credentials.getPassword()); 
            } catch (PasswordStoreException e) {
                // A save failure is logged; the credentials are still returned.
                LOG.warn("Failed to store password in the password store", e);
            }
        }
    }

    @Override
    public final boolean supports(Mode mode) {
        return delegate.supports(mode);
    }
    
    /**
     * If a password store exists, the credentials returned by this authenticator will always be automatically stored in
     * the password store. 
     */
    public final void enableAlwaysStore() {
        this.alwaysStore = true;
    }

}
