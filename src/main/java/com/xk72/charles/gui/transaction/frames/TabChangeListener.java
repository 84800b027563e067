/*
 * Reloads the frame's current value whenever the selected tab changes; reload does nothing when no
 * value is set.
 */
package com.xk72.charles.gui.transaction.frames;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TabChangeListener implements ChangeListener {
  private AbstractTabbedModelViewFrame frame;

    TabChangeListener(AbstractTabbedModelViewFrame owner) {
      frame = owner;
    }

    @Override
    public final void stateChanged(ChangeEvent changeEvent) {
      this.frame.reload();
    }
}
