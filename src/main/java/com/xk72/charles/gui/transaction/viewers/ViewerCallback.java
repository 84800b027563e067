package com.xk72.charles.gui.transaction.viewers;

/**
 * Callback for a viewer chooser: receives the chosen option, or a close.
 */
public interface ViewerCallback {
    void setViewer(ViewerOption viewer);

    void close();
}
