/*
 * Sets the SSL menu item's label from a property change's Boolean new value: true gives "Stop SSL
 * Proxying" and false gives "Start SSL Proxying".
 */
package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

final class SslMenuItemTextUpdater implements PropertyChangeListener {

  private JMenuItem menuItem;

  SslMenuItemTextUpdater(JMenuItem mi) {
    menuItem = mi;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent propertyChangeEvent) {
    if ((Boolean) propertyChangeEvent.getNewValue()) {
      menuItem.setText("Stop SSL Proxying");
    }
    else {
      menuItem.setText("Start SSL Proxying");
    }
  }
}
