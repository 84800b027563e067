/*
 * Flips the proxy manager's throttling flag on each menu action by setting the negation of its
 * current value. The label change comes from the separate "throttling" listener.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ThrottleToggleListener implements ActionListener {

  private CharlesContext context;

  ThrottleToggleListener(CharlesContext context) {
    this.context = context;
  }

  @Override
  public final void actionPerformed(ActionEvent actionEvent) {
    context.getProxyManager().setThrottling(!context.getProxyManager().isThrottling());
  }
}
