/*
 * Describes a password prompt. Each with method returns a changed copy and leaves the receiver
 * untouched, so one prompt can serve as a shared base for several variants.
 */
package com.xk72.charles.security;

public final class PasswordPrompt {
    
    private String title;
    private String message;
    private boolean rememberable;
    
    public PasswordPrompt() {
        // Do nothing
    }
    
    /**
     * Copy constructor used by every with method; a field added to this class must also be copied
     * here, or the with methods will drop its value.
     */
    private PasswordPrompt(PasswordPrompt other) {
        this.title = other.title;
        this.message = other.message;
        this.rememberable = other.rememberable;
    }
    
    public final String title() {
        return title;
    }
    
    public final PasswordPrompt withTitle(String title) {
        PasswordPrompt copy = new PasswordPrompt(this);
        copy.title = title;
        return copy;
    }
    
    public final String message() {
        return message;
    }
    
    public final PasswordPrompt withMessage(String message) {
        PasswordPrompt copy = new PasswordPrompt(this);
        copy.message = message;
        return copy;
    }

    public final boolean isRememberable() {
        return rememberable;
    }
    
    public final PasswordPrompt withRememberable() {
        PasswordPrompt copy = new PasswordPrompt(this);
        copy.rememberable = true;
        return copy;
    }
    
}
