package com.xk72.common.DnjX;

public interface Enableable {
    public boolean isEnabled();
    public void setEnabled(boolean enabled);
}
