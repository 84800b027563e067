/*
 * Keeps a bounded pool of outbound connections for proxied events, with at most four open at once.
 * acquire reuses an idle connection whose target matches the event, or opens a new one when a slot
 * is free, or reconnects an idle connection that belongs to another target, or waits on the idle
 * list. release either parks a connection as idle or destroys it. destroy is the only place the
 * open count drops, and it wakes any waiters. The idle list serves as the lock and monitor for
 * active and closed, and the class also hosts a helper that links two scroll panes.
 */
package com.xk72.charles.gui.utils;

import com.xk72.proxy.core.ProxyServerConfig;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.http.PlainRemoteConnection;
import com.xk72.proxy.ssl.SslRemoteConnection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JScrollPane;

public final class ConnectionPool {
  private final ProxyServerConfig config;
  private final int socketTimeout;
  private final int maxConnections;
  private final List<PlainRemoteConnection> idle;
  /**
   * Counts connections reserved by acquire and not yet destroyed, idle ones included; it is
   * guarded by the idle list's lock and acquire keeps it at or below maxConnections.
   */
  private int active;
  /**
   * Set by closeAll; after that, release destroys reused connections instead of parking them.
   */
  private boolean closed;

  /**
   * One ScrollSyncListener serves all four bars, so its guard flag covers changes in both
   * directions.
   */
  public static void syncScrolling(JScrollPane first, JScrollPane second) {
    ScrollSyncListener listener = new ScrollSyncListener(first, second);
    first.getVerticalScrollBar().addAdjustmentListener(listener);
    second.getVerticalScrollBar().addAdjustmentListener(listener);
    first.getHorizontalScrollBar().addAdjustmentListener(listener);
    second.getHorizontalScrollBar().addAdjustmentListener(listener);
  }

  public ConnectionPool(ProxyServerConfig config) {
    super();
    this.idle = new LinkedList<>();
    this.active = 0;
    this.closed = false;
    this.config = config;
    // setSoTimeout takes milliseconds, so every newly opened socket gets a five-minute read
    // timeout.
    this.socketTimeout = 300000;
    this.maxConnections = 4;
  }

  /**
   * Connections in use at this moment are not touched here; release destroys them later because
   * closed is set. Calling destroy while holding the idle lock works because Java monitors are
   * reentrant.
   */
  public final void closeAll() {
    synchronized(this.idle) {
      this.closed = true;
      Iterator<PlainRemoteConnection> iterator = this.idle.iterator();

      while(iterator.hasNext()) {
        this.destroy(iterator.next());
      }

      this.idle.clear();
    }
  }

  /**
   * A slot is reserved under the lock, but the connection is opened after the lock is left, so a
   * slow connect or TLS handshake does not block other callers.
   */
  public final PlainRemoteConnection acquire(ProxyEvent event) throws IOException {
    boolean reserved;
    do {
      reserved = false;
      synchronized(this.idle) {
        Iterator<PlainRemoteConnection> iterator = this.idle.iterator();

        while(iterator.hasNext()) {
          PlainRemoteConnection connection;
          // A matching entry is removed even when it is closed; destroy then frees its slot and
          // the scan goes on to later entries.
          if (!(connection = iterator.next()).isForOtherTarget(event)) {
            iterator.remove();
            if (connection.isOpen()) {
              // Only a reused connection marks both sides of the event as kept alive; new and
              // taken-over connections clear both flags.
              event.setKeptAlive(true);
              event.setClientKeptAlive(true);
              connection.useFor(event);
              return connection;
            }

            this.destroy(connection);
          }
        }

        // Example: with 3 open, the caller reserves the fourth slot; with 4 open and only idle
        // connections for other targets, the oldest one (index 0) is taken over instead of
        // waiting.
        if (this.active < this.maxConnections) {
          ++this.active;
          reserved = true;
        } else {
          if (!this.idle.isEmpty()) {
            PlainRemoteConnection connection = this.idle.remove(0);
            event.setKeptAlive(false);
            event.setClientKeptAlive(false);
            try {
              // If the reconnect fails, the taken-over connection is destroyed, which frees its
              // slot, and the error is rethrown to the caller.
              connection.reconnect(event);
            } catch (IOException e) {
              this.destroy(connection);
              throw e;
            }
            return connection;
          }

          try {
            // Woken when a slot frees or a connection turns idle; the loop then rescans.
            this.idle.wait();
          } catch (InterruptedException e) {
            // Interruption is reported as an InterruptedIOException, so callers only handle I/O
            // errors.
            throw new InterruptedIOException();
          }
        }
      }
    } while(!reserved);

    PlainRemoteConnection connection = null;
    // An SSL connection is opened only when the protocol is known and HttpUtils.isSecure accepts it;
    // otherwise a plain one is opened.
    try {
    if (event.getProtocol() == null || !HttpUtils.isSecure(event.getProtocol())) {
      connection = new PlainRemoteConnection(this.config);
      event.setKeptAlive(false);
      event.setClientKeptAlive(false);
      connection.connect(event);
      connection.getSocket().setSoTimeout(this.socketTimeout);
    } else {
      SslRemoteConnection sslConnection = new SslRemoteConnection(this.config);
      connection = sslConnection;
      event.setKeptAlive(false);
      event.setClientKeptAlive(false);
      sslConnection.setDestination(event);
      sslConnection.connect(event);
      sslConnection.getSocket().setSoTimeout(this.socketTimeout);
      sslConnection.negotiateTls(event, new com.xk72.proxy.http.TlsHandshake());
    }
    } catch (IOException e) {
      // a failed attempt closes what it opened and gives back its slot
      this.destroy(connection);
      throw e;
    }

    return connection;
  }

  /**
   * Decrements active and notifies waiters whether or not disconnect throws, so it must run once
   * for each connection counted in active.
   */
  private void destroy(PlainRemoteConnection connection) {
    try {
      connection.disconnect();
    } catch (IOException e) {
      // a failed close still frees the slot below
    } finally {
      synchronized(this.idle) {
        --this.active;
        this.idle.notifyAll();
      }

    }

  }

  /**
   * With reuse false the connection is always destroyed; with reuse true it is parked as idle
   * unless the pool has been closed.
   */
  public final void release(PlainRemoteConnection connection, boolean reuse) {
    if (!reuse) {
      this.destroy(connection);
    } else {
      synchronized(this.idle) {
        if (!this.closed) {
          this.idle.add(connection);
          this.idle.notifyAll(); // a waiter can use or take over this one
          return;
        }
      }

      this.destroy(connection);
    }
  }
}
