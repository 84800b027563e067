/*
 * Sets a window's icon through native setIconX, returning false when either native library is
 * missing or the native call throws anything, and true otherwise.
 */
package com.xk72.charles.windows;

import java.awt.Window;

public class WindowsIconUtils {

    public static boolean setWindowIcon(Window window) {
        if (!WindowsManager.isCharlesLoaded() || !WindowsManager.isJawtLoaded()) {
            return false;
        }

        try {
            setIconX(window, "charles.ico");
        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    public static native void setIconX(Window window, String iconFile);

}
