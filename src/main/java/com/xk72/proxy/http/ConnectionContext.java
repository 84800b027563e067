/*
 * Holds a connection that never changes, with a session and an event that can be set later.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxySession;

public final class ConnectionContext {
  public final Connection connection;
  public ProxySession session;
  public ProxyEvent event;

  public ConnectionContext(Connection connection) {
    this.connection = connection;
  }
}
