/*
 * Execute button for the compose frame: it runs the edited working transaction, but only when a
 * value is set and the editor reports valid content.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.execution.TransactionExecutor;
import com.xk72.charles.model.EditableTransaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExecuteButtonListener implements ActionListener {
  private ComposeFrame owner;

    ExecuteButtonListener(ComposeFrame composeFrame) {
      owner = composeFrame;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
      EditableTransaction editableTransaction;
      if ((editableTransaction = (EditableTransaction)owner.getCurrentValue()) != null && owner.transactionEditor.isValid()) {
        // A new executor is created on each click, so every click starts its own execution.
        new TransactionExecutor(editableTransaction.getTransaction()).execute();
      }
    }
}
