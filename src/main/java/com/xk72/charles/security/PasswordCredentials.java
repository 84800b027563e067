package com.xk72.charles.security;

/**
 * Credentials answered by a PasswordAuthenticator: the password, whether it should be saved to
 * the password store, and whether another attempt may be asked for if it is rejected.
 */
public final class PasswordCredentials {

    private final char[] password;
    private final boolean save;
    private final boolean retry;
    /**
     * Set for passwords answered from the password store; nothing in the tree reads it.
     */
    private final boolean stored;

    /**
     * The array is kept without copying, so it must not be cleared while these credentials are in
     * use.
     */
    public PasswordCredentials(char[] password, boolean save, boolean retry, boolean stored) {
        this.password = password;
        this.save = save;
        this.retry = retry;
        this.stored = stored;
    }

    /**
     * Returns the array itself; clearing it clears the password held here.
     */
    public final char[] getPassword() {
        return password;
    }

    /**
     * True if the password should be saved to the password store.
     */
    public final boolean shouldSave() {
        return save;
    }

    /**
     * True if the authenticator may be asked again when this password is rejected.
     */
    public final boolean mayRetry() {
        return retry;
    }

}
