/*
 * Keeps a menu item's label in step with window visibility: after hiding it offers to show
 * Charles, after showing it offers to hide it.
 */
package com.xk72.charles.gui;

import com.xk72.charles.macos.TrayVisibilityListener;

import java.awt.MenuItem;

final class TrayMenuToggle implements TrayVisibilityListener {

  private MenuItem menuItem;

  TrayMenuToggle(MenuItem menuItem) {
    this.menuItem = menuItem;
  }

  @Override
  public final void onHide() {
    menuItem.setLabel("Show Charles");
  }

  @Override
  public final void onShow() {
    menuItem.setLabel("Hide Charles");
  }
}
