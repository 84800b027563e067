package com.xk72.charles.gui.lib;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The views of a styled document, with paragraphs that wrap only while the text area's lineWrap is
 * set; otherwise a line runs on and the text area scrolls sideways.
 */
final class WrappingViewFactory implements ViewFactory {

    /**
     * lineWrap is read at each layout, so changing it takes effect at the next layout.
     */
    private BetterTextArea textArea;

    WrappingViewFactory(BetterTextArea textArea) {
        this.textArea = textArea;
    }

    @Override
    public View create(Element elem) {
        String kind = elem.getName();
        if (AbstractDocument.ParagraphElementName.equals(kind)) {
            return new WrappingParagraphView(elem);
        } else if (AbstractDocument.SectionElementName.equals(kind)) {
            // A section stacks its paragraphs from top to bottom.
            return new BoxView(elem, View.Y_AXIS);
        } else if (StyleConstants.ComponentElementName.equals(kind)) {
            return new ComponentView(elem);
        } else if (StyleConstants.IconElementName.equals(kind)) {
            return new IconView(elem);
        }
        // Content and any other element are shown as a run of text.
        return new LabelView(elem);
    }

    private final class WrappingParagraphView extends ParagraphView {

        WrappingParagraphView(Element elem) {
            super(elem);
        }

        @Override
        protected void layout(int width, int height) {
            // Unwrapped, the paragraph is laid out 32767 pixels wide, so its lines don't break.
            super.layout(textArea.lineWrap ? width : Short.MAX_VALUE, height);
        }

        /**
         * Unwrapped, a line can't be narrower than itself, so the text area stops following the
         * viewport's width and scrolls.
         */
        @Override
        public float getMinimumSpan(int axis) {
            // Only the horizontal span changes, and only when wrapping is off.
            return textArea.lineWrap || axis != View.X_AXIS ? super.getMinimumSpan(axis) : super.getPreferredSpan(axis);
        }
    }
}
