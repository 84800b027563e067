package com.xk72.charles;

/**
 * The licence check. There is no licence key, setting or way to register: every copy is
 * unregistered.
 */
public final class Registration {

    private Registration() {
    }

    /**
     * Always false, whatever the settings hold.
     */
    public static boolean isRegistered() {
        return false;
    }
}
