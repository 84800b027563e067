/*
 * Keeps one DocumentListener attached to whatever document a text component currently holds, so
 * replacing the component's document does not silently stop change tracking.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

final class DocumentSwapListener implements PropertyChangeListener {
    private DocumentListener listener;

    DocumentSwapListener(final DocumentListener listener) {
        this.listener = listener;
    }

    /**
     * Detaching from the old document before attaching to the new one means the listener is on
     * exactly one document after each swap.
     */
    public final void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
        ((Document) propertyChangeEvent.getOldValue()).removeDocumentListener(listener);
        ((Document) propertyChangeEvent.getNewValue()).addDocumentListener(listener);
    }
}
