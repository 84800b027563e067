package com.xk72.charles.security;

/**
 * ASK requests an existing password; CREATE requests a new one.
 */
public enum PasswordAuthenticator$Mode {
    ASK,
    CREATE
}
