/*
 * Posted to the Swing event queue by DelayedLoad; it calls showLoading on that DelayedLoad's
 * viewer.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

final class ShowLoadingTask implements Runnable {
    private DelayedLoad delay;

    ShowLoadingTask(DelayedLoad d) {
        delay = d;
    }

    public final void run() {
        delay.viewer.showLoading();
    }
}
