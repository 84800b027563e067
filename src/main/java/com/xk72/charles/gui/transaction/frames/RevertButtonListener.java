/*
 * Revert button for the compose frame: it drops all edits by replacing the working transaction
 * with a fresh clone of its source, then shows it again.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RevertButtonListener implements ActionListener {
  private ComposeFrame owner;

    RevertButtonListener(ComposeFrame composeFrame) {
      owner = composeFrame;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
      EditableTransaction editableTransaction;
      if ((editableTransaction = (EditableTransaction)owner.getCurrentValue()) != null) {
        editableTransaction.setTransaction((Transaction)editableTransaction.getSource().clone());
        // Clearing first resets the editor, so show loads the cloned copy into an empty editor.
        owner.clear();
        owner.show(editableTransaction);
      }
    }
}
