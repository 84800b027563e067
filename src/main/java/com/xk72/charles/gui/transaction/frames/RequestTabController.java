/*
 * Links the request and response tab pair to a transaction frame, so a refresh of those tabs
 * reloads the frame's current transaction.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.transaction.panes.DualTabController;

import javax.swing.JTabbedPane;

final class RequestTabController extends DualTabController {
  private TransactionViewFrame frame;

    RequestTabController(TransactionViewFrame owner, JTabbedPane jTabbedPane) {
      super(jTabbedPane);
      frame = owner;
    }

    @Override
    protected final void refresh() {
      frame.reload();
    }
}
