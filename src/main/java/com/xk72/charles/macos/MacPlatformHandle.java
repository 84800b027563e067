package com.xk72.charles.macos;

import java.awt.Desktop;
import java.awt.desktop.AppHiddenEvent;
import java.awt.desktop.AppHiddenListener;

/**
 * Passes the hiding and unhiding of the application on macOS (Hide, Cmd-H) to a listener.
 */
public final class MacPlatformHandle implements AppHiddenListener {

    private final TrayVisibilityListener listener;

    private MacPlatformHandle(TrayVisibilityListener listener) {
        this.listener = listener;
    }

    /**
     * Registers the listener where the desktop tells of hiding the application (macOS); null
     * elsewhere.
     */
    public static MacPlatformHandle install(TrayVisibilityListener listener) {
        // Where the desktop doesn't report APP_EVENT_HIDDEN, no listener is registered and the
        // caller gets null instead of a handle.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_EVENT_HIDDEN)) {
            return null;
        }
        MacPlatformHandle handle = new MacPlatformHandle(listener);
        // The desktop holds the handle from here on.
        Desktop.getDesktop().addAppEventListener(handle);
        return handle;
    }

    @Override
    public void appHidden(AppHiddenEvent e) {
        listener.onHide();
    }

    @Override
    public void appUnhidden(AppHiddenEvent e) {
        listener.onShow();
    }
}
