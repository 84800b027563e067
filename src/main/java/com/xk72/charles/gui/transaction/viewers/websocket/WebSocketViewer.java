/*
 * Fills the WebSocket tab for one transaction in two parts. First, a tree table of handshake
 * details and byte totals is built as name/value rows under a root node and handed to showRows.
 * Second, a read-only table gets one row per message. The first child component is then placed at
 * the top edge, and the message table, in a scroll pane, takes the centre and so gets the
 * remaining height. reset() clears the view.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.transaction.general.TransactionView;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.WebSocketMessage;
import com.xk72.proxy.Fields;

import java.awt.BorderLayout;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HexFormat;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The WebSocket tab of an upgraded connection: its handshake, the data sent each way, and below
 * them its messages in the order they passed.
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
        // The headers are read only when the request or response exists; otherwise the row shows
        // "-".
        add(root, "Protocol", response != null ? response.getField("Sec-WebSocket-Protocol") : null);
        add(root, "Extensions", response != null ? response.getField("Sec-WebSocket-Extensions") : null);
        add(root, "Version", request != null ? request.getField("Sec-WebSocket-Version") : null);
        add(root, "Sent", t.getRequestSize() + " bytes");
        add(root, "Received", t.getResponseSize() + " bytes");
        add(root, "Status", t.getStatus());
        showRows(root);
        List<WebSocketMessage> messages = t.getWebSocketMessages();
        Object[][] rows = new Object[messages.size()][];
        // Times are shown to the millisecond, for example "14:03:27.512".
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss.SSS");
        for (int i = 0; i < rows.length; i++) {
            WebSocketMessage m = messages.get(i);
            // Text frames show their payload decoded as UTF-8. Other frames show it as hex bytes
            // separated by spaces, for example "81 7e".
            rows[i] = new Object[] { m.isSent() ? "Sent" : "Received", time.format(m.getTime()), m.getType(), m.getPayload().length,
                    m.getOpcode() == WebSocketMessage.TEXT ? new String(m.getPayload(), StandardCharsets.UTF_8) : HexFormat.ofDelimiter(" ").formatHex(m.getPayload()) };
        }
        JTable table = new JTable(rows, new Object[] { "Direction", "Time", "Type", "Length", "Data" }) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Every message cell is read-only.
                return false;
            }
        };
        TableUtils.styleTable(table);
        // the handshake rows keep their own height above; the messages have the rest
        getTreeTable().setPreferredScrollableViewportSize(getTreeTable().getPreferredSize());
        add(getComponent(0), BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    private static void add(DefaultTreeTableNode root, String name, Object value) {
        // A null value is shown as "-", so every row is present even when a header is absent.
        root.add(new DefaultTreeTableNode(name, value == null ? "-" : value));
    }

    public void reset() {
        clear();
    }
}
