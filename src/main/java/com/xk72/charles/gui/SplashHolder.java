package com.xk72.charles.gui;

/**
 * Holds the splash window shown while the program loads, so that the start can close it once the
 * main window is up.
 */
final class SplashHolder {

    /**
     * Null until the start sets it.
     */
    SplashWindow splashWindow;
}
