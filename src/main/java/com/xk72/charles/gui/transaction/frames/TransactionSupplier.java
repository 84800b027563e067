/*
 * Gives the View As menus the transaction the frame shows at the moment they ask, not the one
 * shown when the menus were built.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.transaction.actions.TransactionProvider;
import com.xk72.charles.model.Transaction;

final class TransactionSupplier implements TransactionProvider {
  private TransactionViewFrame frame;

    TransactionSupplier(TransactionViewFrame owner) {
      frame = owner;
    }

    @Override
    public final Transaction getTransaction() {
      return frame.transaction;
    }
}
