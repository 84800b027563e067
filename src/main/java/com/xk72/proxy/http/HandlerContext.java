package com.xk72.proxy.http;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

/**
 * The state of one client connection while the handler serves it: the connection, the client
 * side (which TLS may replace) and the current transaction.
 */
final class HandlerContext {

    final Connection conn;
    /**
     * Starts as the accepted client connection; openTunnel replaces it with whatever secureClient
     * returns, and later reads and writes go through the replacement.
     */
    com.xk72.proxy.ClientConnection clientSide;
    /**
     * Replaced by a fresh event for every request read on this connection.
     */
    ProxyEvent currentEvent;

    HandlerContext(Connection connection) {
        this.conn = connection;
    }
}
