/*
 * Adds a Copy URL item to the node popup menu built for the transaction; choosing it puts the
 * transaction's URL on the system clipboard as plain text.
 */
package com.xk72.charles.gui.transaction.popups;

import com.xk72.charles.gui.session.popups.AbstractModelNodePopupMenu;
import com.xk72.charles.model.Transaction;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JMenuItem;

/**
 * The context menu of a transaction's viewers: Copy URL.
 */
public class TransactionViewerPopupMenu extends AbstractModelNodePopupMenu {

    public TransactionViewerPopupMenu(Transaction transaction) {
        super(transaction);
        JMenuItem copyUrl = new JMenuItem("Copy URL");
        // The URL is read when the item is chosen, not when the menu is built, and no clipboard
        // owner is registered.
        copyUrl.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(transaction.toUrlString()), null));
        add(copyUrl);
    }
}
