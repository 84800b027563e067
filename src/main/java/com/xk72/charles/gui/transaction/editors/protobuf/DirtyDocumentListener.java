/*
 * Forwards every insert, remove and attribute change on a Swing text document to the owning
 * ProtobufBodyEditor as a markDirty call, so the editor knows its text has changed since the view
 * was last built.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class DirtyDocumentListener implements DocumentListener {
    private ProtobufBodyEditor owner;

    DirtyDocumentListener(final ProtobufBodyEditor owner) {
        this.owner = owner;
    }

    public final void insertUpdate(final DocumentEvent documentEvent) {
        owner.markDirty();
    }

    public final void removeUpdate(final DocumentEvent documentEvent) {
        owner.markDirty();
    }

    public final void changedUpdate(final DocumentEvent documentEvent) {
        owner.markDirty();
    }
}
