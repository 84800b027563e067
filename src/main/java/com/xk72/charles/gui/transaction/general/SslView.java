/*
 * Shows the TLS details of a single transaction as Name/Value rows; setNodes is not overridden, so
 * a node selection leaves this tab unchanged.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.model.Transaction;

/**
 * The TLS connection of a transaction: protocol, cipher suite and negotiated application
 * protocol.
 */
public class SslView extends TransactionView {

    @Override
    public String getTitle() {
        return "SSL";
    }

    @Override
    public void showTransaction(Transaction t) {
        DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
        row(root, "Protocol", t.getSslProtocol());
        row(root, "Cipher Suite", t.getCipherSuite());
        row(root, "ALPN", t.getAlpnProtocol());
        // A negative handshake time shows as a dash, and 0 shows "0 ms".
        row(root, "Handshake", t.getSslDuration() >= 0 ? t.getSslDuration() + " ms" : null);
        showRows(root);
    }
}
