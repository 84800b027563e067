/*
 * Contract for an on/off flag that can be read and set.
 */
package com.xk72.common.util;

public interface Enableable {
    public boolean isEnabled();
    public void setEnabled(boolean enabled);
}
