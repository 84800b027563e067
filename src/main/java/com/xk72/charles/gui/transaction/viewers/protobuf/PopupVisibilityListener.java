/*
 * Keeps the owner's popupVisible flag in step with the popup menu: true as the menu opens, and
 * false when it closes or is cancelled. This stops double clicks made while the menu is up from
 * opening a value viewer.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class PopupVisibilityListener implements PopupMenuListener {
  private PopupMenuMouseHandler owner;

  PopupVisibilityListener(PopupMenuMouseHandler owner) {
    this.owner = owner;
  }

  @Override
  public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    this.owner.popupVisible = true;
  }

  @Override
  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    this.owner.popupVisible = false;
  }

  @Override
  public void popupMenuCanceled(PopupMenuEvent e) {
    this.owner.popupVisible = false;
  }
}
