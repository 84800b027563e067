/*
 * A styled text pane whose views come from a WrappingViewFactory built with this pane. It ignores
 * scroll-to-visible requests until code moves the selection, so replacing the text does not jump
 * the viewport.
 */
package com.xk72.charles.gui.lib;

import java.awt.Rectangle;

import javax.swing.JTextPane;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

public class BetterTextArea extends JTextPane {

    /**
     * Starts false and is cleared again by setText, so scrolls caused by the caret are dropped
     * until select or a selection setter runs.
     */
    private boolean scrollRectToVisibleEnabled = false;
    /**
     * Only stored and returned here; changing it does not itself relayout the text.
     */
    boolean lineWrap = false;

    public BetterTextArea() {
        super();

        setEditorKit(new StyledEditorKit() {
            // Built once per kit, so every getViewFactory call returns the same factory.
            final ViewFactory viewFactory = new WrappingViewFactory(BetterTextArea.this);

            @Override
            public ViewFactory getViewFactory() {
                return viewFactory;
            }
        });
    }

    public boolean isLineWrap() {
        return lineWrap;
    }

    public void setLineWrap(boolean lineWrap) {
        this.lineWrap = lineWrap;
    }

    @Override
    public void scrollRectToVisible(Rectangle rect) {
        if (scrollRectToVisibleEnabled)
            super.scrollRectToVisible(rect);
    }

    @Override
    public void setText(String text) {
        scrollRectToVisibleEnabled = false;
        super.setText(text);
    }

    // Changing the selection through these calls enables scrollRectToVisible() again

    @Override
    public void select(int start, int end) {
        scrollRectToVisibleEnabled = true;
        super.select(start, end);
    }

    @Override
    public void setSelectionEnd(int e) {
        scrollRectToVisibleEnabled = true;
        super.setSelectionEnd(e);
    }

    @Override
    public void setSelectionStart(int e) {
        scrollRectToVisibleEnabled = true;
        super.setSelectionStart(e);
    }

}
