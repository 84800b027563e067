package com.xk72.charles.gui.transaction.viewers;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ViewerCloseListener extends WindowAdapter {
    private SaveTarget viewer;

    ViewerCloseListener(SaveTarget viewer) {
        this.viewer = viewer;
    }

    /**
     * Runs after the window is disposed and passes the close on to the viewer's callback.
     */
    @Override
    public final void windowClosed(WindowEvent windowEvent) {
        this.viewer.callback.close();
    }
}
