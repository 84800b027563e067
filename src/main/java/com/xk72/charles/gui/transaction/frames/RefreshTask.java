/*
 * Runs one reload of an auto refresh frame on the Swing event thread, and posts itself again if
 * model events arrived during that reload.
 */
package com.xk72.charles.gui.transaction.frames;

import javax.swing.SwingUtilities;

final class RefreshTask implements Runnable {
  private AutoRefreshViewFrame target;

    RefreshTask(AutoRefreshViewFrame owner) {
      target = owner;
    }

    @Override
    public final void run() {
      // dirty is cleared before reloading, so only events during this reload trigger another pass.
      synchronized(target) {
        target.running = true;
        target.dirty = false;
      }
      // reload runs outside the lock, so threads calling scheduleRefresh are not blocked while the
      // view rebuilds.
      target.reload();
      synchronized(target) {
        target.running = false;
        target.queued = false;
        if (target.dirty) {
          target.queued = true;
          SwingUtilities.invokeLater(this);
        }
      }
    }
  }
