package com.xk72.charles.gui.transaction.viewers;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ViewerCloseListener extends WindowAdapter {
    private ChooseViewerDialog chooser;

    ViewerCloseListener(ChooseViewerDialog chooser) {
        this.chooser = chooser;
    }

    /**
     * Runs after the window is disposed and passes the close on to the dialog's callback.
     */
    @Override
    public final void windowClosed(WindowEvent windowEvent) {
        this.chooser.callback.close();
    }
}
