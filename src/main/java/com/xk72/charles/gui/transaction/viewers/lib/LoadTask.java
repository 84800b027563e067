package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.model.Transaction;

import java.io.UncheckedIOException;

import javax.swing.SwingUtilities;

/**
 * One load of a viewer's content, run on the viewer's load thread. The result is shown on the
 * event thread only while this load is still the viewer's current one.
 */
final class LoadTask implements Runnable {
    final AbstractScrollPaneTransactionViewer sZNF;
    final Transaction wHZk;
    private final int flags;

    LoadTask(AbstractScrollPaneTransactionViewer viewer, Transaction t, int flags) {
        sZNF = viewer;
        wHZk = t;
        this.flags = flags;
    }

    public final void run() {
        ViewContent content;
        try {
            content = sZNF.createContent(wHZk, flags);
        } catch (Exception e) {
            // A body that can't be decoded comes wrapped, so the error content sees its cause.
            content = sZNF.errorContent(wHZk, flags, e instanceof UncheckedIOException ? e.getCause() : e);
        }
        synchronized (sZNF.lock) {
            if (sZNF.currentLoad == this) {
                // Cleared here, so a find hit that arrives afterwards is applied at once.
                sZNF.currentLoad = null;
                SwingUtilities.invokeLater(new ContentUpdater(this, content));
            }
        }
    }
}
