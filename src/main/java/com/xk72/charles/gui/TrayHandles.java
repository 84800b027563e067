/*
 * Groups the tray icon, a window listener, a component listener and a platform handle into one
 * object whose final fields are set once in the constructor, so all four can be held and passed
 * together.
 */
package com.xk72.charles.gui;

import com.xk72.charles.macos.MacPlatformHandle;

import java.awt.TrayIcon;
import java.awt.event.ComponentAdapter;
import java.awt.event.WindowAdapter;

/**
 * Bundled tray resources.
 */
final class TrayHandles {

  public final TrayIcon trayIcon;
  public final WindowAdapter windowListener;
  public final ComponentAdapter componentListener;
  public final MacPlatformHandle platformHandle;

  TrayHandles(TrayIcon trayIcon, WindowAdapter windowListener, ComponentAdapter componentListener, MacPlatformHandle platformHandle) {
    this.trayIcon = trayIcon;
    this.windowListener = windowListener;
    this.componentListener = componentListener;
    this.platformHandle = platformHandle;
  }
}
