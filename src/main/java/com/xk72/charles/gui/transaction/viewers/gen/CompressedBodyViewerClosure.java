package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Rectangle;

/**
 * The compressed viewer's hex pane, which never scrolls itself, like the hex viewer's.
 */
class CompressedBodyViewerClosure extends HexAsciiTextPane {

    final CompressedBodyViewer owner;

    CompressedBodyViewerClosure(CompressedBodyViewer owner) {
        this.owner = owner;
    }

    @Override
    public void scrollRectToVisible(Rectangle rect) {
        /* intentionally empty: the pane never scrolls itself */
    }
}
