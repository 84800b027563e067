/*
 * Installs a tray icon whose popup holds one item that hides the main frame or brings it back. The
 * item's label is kept in step by passing show, hide, iconify and deiconify events to a label
 * toggle. The icon, both listeners and a platform handle built on the same toggle are returned
 * together to the caller.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.utils.IconLoader;
import com.xk72.charles.macos.MacPlatformHandle;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Puts the program's icon in the system tray, with an item that hides and shows the main window;
 * the item's label offers what a click does.
 */
final class TrayInstaller {

    private TrayInstaller() {
    }

    /**
     * Call on the event thread.
     *
     * @return the tray parts, or null where the system has no tray
     */
    static TrayHandles install(Frame frame) {
        if (!SystemTray.isSupported()) {
            return null;
        }
        MenuItem item = new MenuItem();
        TrayMenuToggle toggle = new TrayMenuToggle(item);
        // The label starts from the frame's current state, because no event fires for a state the
        // frame is already in.
        if (frame.isShowing()) {
            toggle.onShow();
        } else {
            toggle.onHide();
        }
        item.addActionListener(e -> {
            // A frame that is showing but iconified counts as hidden, so a click restores it
            // instead of hiding it.
            if (frame.isShowing() && (frame.getExtendedState() & Frame.ICONIFIED) == 0) {
                frame.setVisible(false);
            } else {
                frame.setVisible(true);
                // Clears only the ICONIFIED bit and keeps any other state bits, such as maximised.
                frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
                frame.toFront();
            }
        });
        ComponentAdapter componentListener = new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                toggle.onShow();
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                toggle.onHide();
            }
        };
        frame.addComponentListener(componentListener);
        WindowAdapter windowListener = new WindowAdapter() {
            @Override
            public void windowIconified(WindowEvent e) {
                toggle.onHide();
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
                toggle.onShow();
            }
        };
        frame.addWindowListener(windowListener);
        PopupMenu popup = new PopupMenu();
        popup.add(item);
        // The tooltip is the frame's title at the moment of install.
        TrayIcon trayIcon = new TrayIcon(IconLoader.getIcon("generic", "tree").getImage(), frame.getTitle(), popup);
        trayIcon.setImageAutoSize(true);
        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException e) {
            // the tray went away since isSupported
            return null;
        }
        return new TrayHandles(trayIcon, windowListener, componentListener, MacPlatformHandle.install(toggle));
    }
}
