package com.xk72.charles.gui.transaction.frames;

/**
 * Runs once the splash window has gone: shows the value that waited, in the view that asked last,
 * and frees the gate for the next one.
 */
final class ShowViewTask implements Runnable {

    @Override
    public final void run() {
        DelayedViewSwitcher view = DelayedViewSwitcher.activeView;
        Object value = DelayedViewSwitcher.pendingValue;
        // Reset first, so a show during applyValue starts a splash of its own.
        DelayedViewSwitcher.pendingValue = null;
        DelayedViewSwitcher.activeView = null;
        // Nothing is shown if the view or value was already taken by an earlier run, or never set.
        if (view != null && value != null) {
            view.setCurrentValue(value);
            view.applyValue(value);
        }
    }
}
