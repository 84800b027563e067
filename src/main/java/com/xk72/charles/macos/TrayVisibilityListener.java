package com.xk72.charles.macos;

/**
 * Told when the program's windows are hidden or shown again.
 */
public interface TrayVisibilityListener {

    /**
     * The windows were hidden.
     */
    void onHide();

    /**
     * The windows were shown again.
     */
    void onShow();
}
