package com.xk72.proxy.http;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

/**
 * The state of one client connection while the handler serves it: the connection, the client
 * side (which TLS may replace) and the current transaction.
 */
final class zWlo {

    final Connection wHZk;
    com.xk72.proxy.lPkz sZNF;
    ProxyEvent zINA;

    zWlo(Connection connection) {
        this.wHZk = connection;
    }
}
