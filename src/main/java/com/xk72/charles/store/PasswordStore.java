package com.xk72.charles.store;

import java.util.HashMap;
import java.util.Map;

/**
 * Password store keyed by id. No OS keychain is available, so passwords are remembered in memory
 * for the run.
 */
public class PasswordStore {

    /**
     * Arrays are kept as passed, not copied, so clearing one afterwards also clears the saved
     * password. Nothing outlives the run.
     */
    private final Map<String, char[]> passwords = new HashMap<>();

    public PasswordStore() {
        // Do nothing
    }

    /**
     * Returns the password saved for the id, or null if there is none.
     */
    public synchronized char[] findPassword(String id) throws PasswordStoreException {
        return passwords.get(id);
    }

    public synchronized void savePassword(String id, char[] password) throws PasswordStoreException {
        passwords.put(id, password);
    }

}
