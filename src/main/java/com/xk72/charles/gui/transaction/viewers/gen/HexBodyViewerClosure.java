package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Rectangle;

class HexBodyViewerClosure extends HexAsciiTextPane {
    
    final HexBodyViewer owner;
        
    HexBodyViewerClosure(HexBodyViewer owner) {
        super();
        
        this.owner = owner;
    }
    
    /**
     * Overriding this with an empty body stops the pane from scrolling itself when it asks to show
     * a rectangle.
     */
    @Override
    public void scrollRectToVisible(Rectangle rect) {
        /* intentionally empty: the pane never scrolls itself */
    }

}
