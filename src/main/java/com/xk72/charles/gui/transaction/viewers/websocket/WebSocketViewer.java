package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.transaction.general.TransactionView;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

/**
 * The WebSocket tab of an upgraded connection: its handshake and the data sent each way.
 */
public class WebSocketViewer extends TransactionView {

    @Override
    public String getTitle() {
        return "WebSocket";
    }

    @Override
    public void showTransaction(Transaction t) {
        DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
        Fields request = t.getRequestHeader();
        Fields response = t.getResponseHeader();
        add(root, "URL", t.toUrlString());
        add(root, "Protocol", response != null ? response.getField("Sec-WebSocket-Protocol") : null);
        add(root, "Extensions", response != null ? response.getField("Sec-WebSocket-Extensions") : null);
        add(root, "Version", request != null ? request.getField("Sec-WebSocket-Version") : null);
        add(root, "Sent", t.getRequestSize() + " bytes");
        add(root, "Received", t.getResponseSize() + " bytes");
        add(root, "Status", t.getStatus());
        showRows(root);
    }

    private static void add(DefaultTreeTableNode root, String name, Object value) {
        root.add(new DefaultTreeTableNode(name, value == null ? "-" : value));
    }

    public void reset() {
        clear();
    }
}
