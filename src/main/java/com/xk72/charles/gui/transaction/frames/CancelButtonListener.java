/*
 * Cancel button for the compose frame: it discards the edited copy and returns the session's
 * selection to the transaction the copy was made from.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelButtonListener implements ActionListener {
  private ComposeFrame owner;

    CancelButtonListener(ComposeFrame composeFrame) {
      owner = composeFrame;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
      EditableTransaction editableTransaction;
      if ((editableTransaction = (EditableTransaction)owner.getCurrentValue()) != null) {
        // Read the source first, because the editable transaction is removed and the frame cleared
        // before the original is selected.
        Transaction transaction = editableTransaction.getSource();
        editableTransaction.remove();
        owner.clear();
        // display the original transaction
        owner.session.select(transaction);
      }
    }
}
