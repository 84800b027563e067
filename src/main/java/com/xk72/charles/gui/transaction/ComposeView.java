/*
 * Shows a transaction's notes in a wrapping text area and writes each typed insertion or removal
 * straight back with setNotes. The updating flag marks text set by showTransaction or reset, so
 * those changes are not stored as edits. A null transaction after reset also stops any write.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.transaction.general.TransactionView;
import com.xk72.charles.gui.utils.UIUtils;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The Notes tab: the notes of the transaction, edited in place.
 */
public class ComposeView extends TransactionView {

    private final BetterTextArea textArea = new BetterTextArea();
    private Transaction transaction;
    private boolean updating;

    public ComposeView() {
        UIUtils.styleTextComponent(textArea, true);
        textArea.setLineWrap(true);
        add(new JScrollPane(textArea), BorderLayout.CENTER);
        textArea.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                store();
            }

            public void removeUpdate(DocumentEvent e) {
                store();
            }

            // Attribute changes leave the text as it was, so there is nothing to store.
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    private void store() {
        if (!updating && transaction != null) {
            transaction.setNotes(textArea.getText());
        }
    }

    @Override
    public String getTitle() {
        return "Notes";
    }

    @Override
    public void showTransaction(Transaction t) {
        // A null note is shown as empty text.
        String notes = t.getNotes() != null ? t.getNotes() : "";
        transaction = t;
        // Showing the same notes again leaves the text, and the caret, alone.
        if (!notes.equals(textArea.getText())) {
            updating = true;
            textArea.setText(notes);
            updating = false;
        }
    }

    public void reset() {
        transaction = null;
        // Clearing non-empty text fires a removal; both the flag and the null transaction keep it
        // from being stored.
        updating = true;
        textArea.setText("");
        updating = false;
    }

    @Override
    public void clear() {
        reset();
    }
}
