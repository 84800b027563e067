/*
 * Runnable run on the viewer's delay executor alongside a LoadTask; when the wait ends it posts a
 * ShowLoadingTask to the Swing event queue.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import javax.swing.SwingUtilities;

// Shows the loading indicator if the load is still current after one second.
final class DelayedLoad implements Runnable {

    final AbstractScrollPaneTransactionViewer viewer;
    private Runnable load;
    /**
     * Fixed at construction, so time spent waiting in the executor queue counts toward the second.
     */
    private final long deadline;

    DelayedLoad(AbstractScrollPaneTransactionViewer owner, Runnable r) {
        viewer = owner;
        load = r;
        deadline = System.currentTimeMillis() + 1000;
    }

    /**
     * Checks under lock before waiting, so the sleep is skipped for a load that is already
     * replaced, and checks again afterwards, so nothing is posted once currentLoad has changed.
     */
    public final void run() {
        synchronized (viewer.lock) {
            if (viewer.currentLoad != load) {
                return;
            }
        }

        try {
            long delay = deadline - System.currentTimeMillis();
            // Sleeps again if woken before the deadline; an interrupt ends the wait early, but the
            // final check still runs.
            while (delay > 0) {
                Thread.sleep(delay);
                delay = deadline - System.currentTimeMillis();
            }
        } catch (InterruptedException ignore) {
        }

        synchronized (viewer.lock) {
            if (viewer.currentLoad == load) {
                SwingUtilities.invokeLater(new ShowLoadingTask(this));
            }
        }
    }
}
