package com.xk72.charles.gui.utils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * Action that disposes the given dialog, for binding to a close key or button.
 */
class DialogUtilsClosure4 extends AbstractAction {
  final JDialog dialog;

  DialogUtilsClosure4(JDialog dialog) {
    super();
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent event) {
    this.dialog.dispose();
  }
}
