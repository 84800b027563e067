package com.xk72.charles.store;

/**
 * Checked exception raised when the password store cannot be read or written.
 */
public class PasswordStoreException extends Exception {

    /**
     * A fixed serial version, so a serialized instance reads back under the same class.
     */
    private static final long serialVersionUID = 1L;

}
