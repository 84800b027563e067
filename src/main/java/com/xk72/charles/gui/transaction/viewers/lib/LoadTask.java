package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.model.Transaction;

import java.io.UncheckedIOException;

import javax.swing.SwingUtilities;

/**
 * One load of a viewer's content, run on the viewer's load thread. The result is shown on the
 * event thread only while this load is still the viewer's current one.
 */
final class LoadTask implements Runnable {
    final AbstractScrollPaneTransactionViewer viewer;
    final Transaction transaction;
    private final int flags;

    LoadTask(AbstractScrollPaneTransactionViewer viewer, Transaction t, int flags) {
        this.viewer = viewer;
        transaction = t;
        this.flags = flags;
    }

    public final void run() {
        ViewContent content;
        try {
            // Any exception becomes error content, so the viewer always gets something to show.
            content = viewer.createContent(transaction, flags);
        } catch (Exception e) {
            // A body that can't be decoded comes wrapped, so the error content sees its cause.
            content = viewer.errorContent(transaction, flags, e instanceof UncheckedIOException ? e.getCause() : e);
        }
        // Under the viewer's lock, so the test and the clear of currentLoad can't interleave with
        // a newer load. A superseded load drops its result.
        synchronized (viewer.lock) {
            if (viewer.currentLoad == this) {
                // Cleared here, so a find hit that arrives afterwards is applied at once.
                viewer.currentLoad = null;
                SwingUtilities.invokeLater(new ContentUpdater(this, content));
            }
        }
    }
}
