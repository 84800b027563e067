package com.xk72.charles.gui.utils;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Dialog whose title ignores empty strings, so a blank title set later keeps the earlier one.
 */
class DialogUtilsClosure3 extends JDialog {
  
  DialogUtilsClosure3(Frame owner, String title, boolean modal) {
    super(owner, title, modal);
  }

  public void setTitle(String title) {
    if (!"".equals(title)) {
      super.setTitle(title);
    }

  }
}
