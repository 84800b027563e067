/*
 * Keeps a proxy check-box menu item's tick in step with "proxyEnabled" property changes from a
 * proxy manager, setting the new Boolean value and ignoring every other property name.
 */
package com.xk72.charles.gui.menus;

import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

final class ProxyEnabledSynchronizer implements PropertyChangeListener {

  private JCheckBoxMenuItem checkBox;
  private ItemListener itemListener;

  ProxyEnabledSynchronizer(JCheckBoxMenuItem checkBox, ItemListener itemListener) {
    this.checkBox = checkBox;
    this.itemListener = itemListener;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent propertyChangeEvent) {
    if (propertyChangeEvent.getPropertyName().equals("proxyEnabled")) {
      // The item's own listener is detached around setSelected so this programmatic update does
      // not fire an item event that would toggle the proxy again.
      checkBox.removeItemListener(itemListener);
      checkBox.setSelected((Boolean) propertyChangeEvent.getNewValue());
      checkBox.addItemListener(itemListener);
    }
  }
}
