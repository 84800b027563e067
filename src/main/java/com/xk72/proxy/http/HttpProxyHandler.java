/*
 * Serves one client connection for its whole life by reading HTTP/1 requests in a loop, giving
 * each one a ProxyEvent, and sending it on through HttpExchange, a CONNECT tunnel or a WebSocket
 * pump pair. A HandlerContext carries the shared state: the Connection, the client side (which
 * secureClient may replace after a TLS handshake) and the current event, which is replaced for
 * each new request. A CONNECT goes through handleConnect, then openTunnel, and then to one of
 * three paths: an HTTP/2 handler, a raw byte tunnel, or a loop of HTTP/1 exchanges read from
 * inside the tunnel. Failures end up in the reportError overloads, which pick the status, the
 * error key and the listener call. The protected and public hook methods (readClientHandshake,
 * secureClient, the *Failed methods, requestUrlApplied) do little or nothing here, and subclasses
 * can change the behaviour through them.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.Connection;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.http2.Http2RemoteConnection;
import com.xk72.proxy.lib.UrlUtil;
import com.xk72.proxy.ssl.RequestPump;
import com.xk72.proxy.ssl.ResponsePump;
import com.xk72.proxy.ssl.SslRemoteConnection;
import com.xk72.throttle.ProxyAbortIOException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLException;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link com.xk72.proxy.core.ProxyHandler} for processing HTTP traffic.
 */
public class HttpProxyHandler extends com.xk72.proxy.core.ProxyHandler {
  private static final Logger LOG = LoggerFactory.getLogger("com.xk72.proxy.http.HttpProxyHandler");

  /**
   * Passed into each Connection that serveClient creates.
   */
  private final Connection.Route route;

  public HttpProxyHandler(com.xk72.proxy.core.ProxyServer server, Connection.Route route) {
    super(server);
    this.route = route;
  }

  @Override
  public void serveClient(com.xk72.proxy.ClientConnection clientConn) {
    // Entry point for a direct client, with no proxied remote connection and no parent connection.
    serveClient(clientConn, null, null);
  }

  public final void serveClient(com.xk72.proxy.ClientConnection clientConn, com.xk72.proxy.RemoteConnection proxiedConn, Connection parentConnection) {
    // The Connection is registered with the server before the try and removed in the outer
    // finally, so it is listed with the server for as long as this call runs, whatever the
    // outcome.
    HandlerContext ctx = new HandlerContext(new Connection(owningServer, parentConnection, clientConn, route, proxiedConn));
    ctx.clientSide = clientConn;
    // The first event is made before any read so that every exception handler below has an event
    // to report on. reportError returns quietly while that event has no start time.
    ctx.currentEvent = new ProxyEvent(owningServer);

    owningServer.addConnection(ctx.conn);

    try {
      ctx.currentEvent.initWithClientConnection(ctx.conn, clientConn);

      try {
        while (true) {
          try {
            if (ctx.conn.isClosingRequested(true)) {
              break;
            }
            // Blocks until the next request header arrives. An EOF here means the client closed
            // between requests, which is a normal end, so the loop stops and reports nothing.
            readRequest(ctx.currentEvent, clientConn.getInput());
          } catch (java.io.EOFException eof) {
            break;
          } finally {
            // Runs whether the read succeeded, hit EOF or threw, so each isClosingRequested(true) above is
            // always paired with this call.
            ctx.conn.readEnded();
          }

          String str;
          try {
            str = applyRequestLine(ctx.currentEvent);
          } catch (HttpFieldsException hfe) {
            // A request line that can't be parsed is only logged, and the connection is dropped
            // without sending an error response.
            LOG.info("Invalid request from " + ctx.conn.getClient().getAddressString() + ": " + hfe.getMessage());
            break;
          }

          if (ctx.currentEvent.getMethod().equals("CONNECT")) {
            // The split is at the last colon, so "example.com:443" gives host "example.com" and
            // port 443, and "[::1]:8443" gives "[::1]" and 8443. A ProxyException thrown here
            // reaches the outer catch and becomes a 503 through the reportError overload chain.
            int pos = str.lastIndexOf(':');
            if (pos == -1) {
              throw new ProxyException("CONNECT request didn't include a port: " + str);
            }
            String hostName = str.substring(0, pos);
            int port;
            try {
              port = Integer.parseInt(str.substring(pos + 1));
            } catch (NumberFormatException nfe) {
              throw new ProxyException("CONNECT request has an invalid port: " + str);
            }
            ctx.currentEvent.setHost(hostName);
            ctx.currentEvent.setPort(port);
            // For now the default port is the CONNECT port. handleConnect replaces it with the
            // https default when HttpUtils knows that protocol.
            ctx.currentEvent.setDefaultPort(port);
            ctx.currentEvent.setRequestHeaderSize(0);
            owningServer.fireReceivedRequestAddress(ctx.currentEvent);

            // handleConnect returns true on one path only: after it has relayed an external
            // proxy's negotiation answer. Every other path ends the loop.
            if (!handleConnect(ctx)) {
              break;
            }
          } else {
            // The order is fixed. The URL is applied first, then listeners see the address, then
            // the subclass hook runs, then listeners see the URL, and only then is access checked.
            // A listener can therefore change the target before checkAccess judges it.
            applyRequestUrl(ctx.currentEvent, str);

            owningServer.fireReceivedRequestAddress(ctx.currentEvent);
            requestUrlApplied(ctx.currentEvent);

            owningServer.fireReceivedRequestURL(ctx.currentEvent);
            try {
              owningServer.checkAccess(ctx.currentEvent);

              if (!relayRequest(ctx)) {
                break; // returns true if we need to keep waiting for more requests
              }
            } catch (ProxyDenyException pde) {
              // Client is not allowed to request, so consume the request body and send an error
              boolean close = discardBodyAndCheckClose(ctx.currentEvent.getRequestHeader(), clientConn.getInput());

              // The body was discarded first, so the next request on a kept connection starts at a
              // header boundary. A denial is a 403 with the "deny" key, the response is sent, and
              // the event is discarded after notifying the listeners.
              reportError(ctx.currentEvent, ctx.clientSide, pde, 403, "deny", false, true, true);
              if (close)
                break;
            }
          }

          // Each later request on the same client connection gets a fresh event linked to the
          // previous one by initWithTransaction, and is marked as coming over a kept-alive client
          // connection.
          ProxyEvent prevEvent = ctx.currentEvent;
          ctx.currentEvent = new ProxyEvent(owningServer);
          ctx.currentEvent.initWithTransaction(ctx.conn, prevEvent);
          ctx.currentEvent.setClientKeptAlive(true);
        }
      } finally {
        try {
          // The inner finally runs before the outer catch blocks, so remote connections are
          // already closed when an error is reported to the client.
          ctx.conn.closeRemoteConnections();
        } catch (IOException ioe) {
          LOG.warn("HttpProxyHandler: failed to close remote connection: " + ioe, ioe);
        }
      }
    } catch (UnknownHostException uhe) {
      // The error key names the external proxy when the server would reach this host through one.
      // Like the other keyed failures below, it becomes a 503 through the overload chain.
      reportError(ctx.currentEvent, ctx.clientSide, uhe, owningServer.usesExternalProxy(ctx.currentEvent.getHost(), ctx.currentEvent.getRemoteAddress(), ctx.currentEvent.getProtocol()) ? "unknownhost.externalproxy" : "unknownhost");
    } catch (ConnectException ce) {
      reportError(ctx.currentEvent, ctx.clientSide, ce, owningServer.usesExternalProxy(ctx.currentEvent.getHost(), ctx.currentEvent.getRemoteAddress(), ctx.currentEvent.getProtocol()) ? "connect.externalproxy" : "connect");
    } catch (NoRouteToHostException nrthe) {
      reportError(ctx.currentEvent, ctx.clientSide, nrthe, owningServer.usesExternalProxy(ctx.currentEvent.getHost(), ctx.currentEvent.getRemoteAddress(), ctx.currentEvent.getProtocol()) ? "connect.externalproxy" : "connect");
    } catch (ProxyDenyException pde) {
      // A denial thrown outside the request loop's own catch, for example by checkAccess on a
      // tunnelled request or a raw tunnel, also gets a 403.
      reportError(ctx.currentEvent, ctx.clientSide, pde, 403, "deny", false, true, true);
    } catch (ProxyAbortException pae) {
      // Aborts pass before=true, so no error response is written. A ProxyAbortException is
      // discarded after notifying the listeners; a ProxyAbortIOException is only marked failed.
      reportError(ctx.currentEvent, ctx.clientSide, pae, null, true, true);
    } catch (ProxyAbortIOException beioe) {
      reportError(ctx.currentEvent, ctx.clientSide, beioe, null, true, false);
    } catch (ProxyException pe) {
      reportError(ctx.currentEvent, ctx.clientSide, pe);
    } catch (RemoteServerClosedConnectionException rscce) {
      // reportConnectError passes before=true, so the client gets no error page. The event is only
      // marked failed.
      reportConnectError(ctx.currentEvent, ctx.clientSide, rscce);
    } catch (SocketException se) {
      try {
        // A connection reset ends the transaction as complete. Any other SocketException comes
        // back out and is reported as a 503.
        handleSocketException(ctx.currentEvent, se);
      } catch (SocketException sce) {
        reportError(ctx.currentEvent, ctx.clientSide, sce);
      }
    } catch (IOException ioe) {
      try {
        // A reset or a broken pipe finishes the transaction quietly. Any other IOException is
        // rethrown and reported with the original exception.
        handleIOExceptionOrThrow(ctx.currentEvent, ioe);
      } catch (IOException ex) {
        reportError(ctx.currentEvent, ctx.clientSide, ioe);
      }
    } finally {
      try {
        // This is ctx.clientSide, which may be the TLS-wrapped side set by secureClient rather
        // than the clientConn argument.
        ctx.clientSide.disconnect();
      } catch (IOException ioe) {
        // ignore failures closing the client connection
      }
      ctx.conn.clientClosed();
      owningServer.removeConnection(ctx.conn);
    }
  }

  // true if close
  private boolean discardBodyAndCheckClose(Fields fields, com.xk72.proxy.io.HttpInputStream in) throws IOException {
    // The connection must close for a request older than HTTP/1.1. For 1.1 and later, a Connection
    // or Proxy-Connection value of close counts only when the server isn't running as a web
    // server.
    boolean close = false;
    if (fields instanceof HttpFields && ((HttpFields) fields).getHttpVersion() < 1.1) {
      close = true;
    } else if (owningServer.isWebServer() == false) {
      if (fields.getField("Proxy-Connection") != null && fields.getField("Proxy-Connection").equalsIgnoreCase("close"))
        close = true;
      if (fields.getField("Connection") != null && fields.getField("Connection").equalsIgnoreCase("close"))
        close = true;
    }

    long expected;
    InputStream discardIn;
    // Chunked only when Transfer-Encoding is exactly "chunked", ignoring case. Such a body is read
    // through ChunkedInputStream until it signals the end, with no byte limit.
    boolean chunked = fields.getField("Transfer-Encoding") != null && fields.getField("Transfer-Encoding").equalsIgnoreCase("chunked");
    if (chunked) {
      expected = Long.MAX_VALUE;
      discardIn = new com.xk72.proxy.io.ChunkedInputStream(in);
    } else {
      expected = fields.getLongField("Content-Length");
      // A Content-Length of zero or less means there is nothing to read, so the close decision
      // returns at once.
      if (expected <= 0)
        return close;
      discardIn = in;
    }

    byte[] discard = new byte[1024];
    int numread;
    long left = 0;
    // Here left counts bytes discarded so far, and each read is capped at the remainder, so no
    // byte of the next request is consumed. For example, Content-Length 2500 reads 1024, 1024,
    // then 452. An early end of stream simply stops the loop.
    while (left < expected && (numread = discardIn.read(discard, 0, (int) Math.min(expected - left, discard.length))) != -1) {
      left += numread;
    }

    return close;
  }

  private void reportError(ProxyEvent event, com.xk72.proxy.ClientConnection clientConn, Exception exception) {
    // With no error key, the next overload fills in null.
    reportError(event, clientConn, exception, null);
  }

  private void reportError(ProxyEvent event, com.xk72.proxy.ClientConnection clientConn, Exception exception, String errorKey) {
    // Defaults are before=false, so an error response is sent, and removeAfterNotify=false.
    reportError(event, clientConn, exception, errorKey, false, false);
  }

  private void reportConnectError(ProxyEvent event, com.xk72.proxy.ClientConnection clientConn, Exception exception) {
    // A remote that closed without a response gets no error page sent to the client, and the event
    // is only marked failed.
    reportError(event, clientConn, exception, null, true, false);
  }

  private void reportError(ProxyEvent event, com.xk72.proxy.ClientConnection clientConn, Exception exception, String errorKey, boolean before, boolean removeAfterNotify) {
    // Every overload in this chain ends with status 503 and sendResponse=true, unless the caller
    // chose a status itself.
    reportError(event, clientConn, exception, 503, errorKey, before, true, removeAfterNotify);
  }

  private void reportError(ProxyEvent event, com.xk72.proxy.ClientConnection clientConn, Exception exception, int statusCode, String errorKey, boolean before, boolean sendResponse, boolean removeAfterNotify) {
    if (event.getStartTime() == null) {
      // no request was read, so there is nothing to report
      return;
    }

    // Sets the transaction end only if it isn't set yet, so an earlier end time is kept.
    markTransactionEnd(event);

    // send an error to the client unless suppressed
    if (before == false && ("CONNECT".equals(event.getMethod()) == false || event.getStatus().before(ProxyEventStatus.CONNECTED) && owningServer.isWebServer() == false)) {
      // The event is tied to the error response only while it hasn't reached CONNECTED. In that
      // case the listeners also get the response header and response events for it, as though the
      // remote had answered. After that point sendError gets null.
      ProxyEvent http1Event = null;
      if (event.getStatus().before(ProxyEventStatus.CONNECTED))
        http1Event = event;
      // "Proxy-Connection: keep-alive" gives true. A missing header, or the value close, gives
      // false, and that asks sendError to close the client connection.
      boolean persistent = event.getRequestHeader() != null && event.getRequestHeader().getField("Proxy-Connection") != null
          && !"close".equalsIgnoreCase(event.getRequestHeader().getField("Proxy-Connection"));
      // The last argument asks for the client connection to be closed when owningServer.isWebServer() is true or
      // the client did not ask to keep it with Proxy-Connection.
      clientConn.sendError(http1Event, statusCode, errorKey, exception, sendResponse, owningServer.isWebServer() || persistent == false);

      if (http1Event != null) {
        owningServer.fireReceivedResponseHeader(http1Event);
        owningServer.fireReceivedResponse(http1Event);
      }
    }

    // The exception is stored before the listener call so that listeners can read it.
    event.setException(exception);
    // removeAfterNotify picks between the two listener calls on server; the abort and deny paths
    // pass true.
    if (removeAfterNotify)
      owningServer.fireRequestFailedAndDiscarded(event);
    else
      owningServer.fireRequestFailed(event);
  }

  private boolean relayRequest(HandlerContext ctx) throws ProxyDenyException, IOException, ProxyException, SocketException, UnknownHostException {
    // The remote comes from the Connection for this event and may be an open connection left from
    // an earlier request.
    com.xk72.proxy.RemoteConnection remote = ctx.conn.getRemoteConnection(ctx.currentEvent);

    // A reused connection skips the connect step; a fresh CONNECT-style remote also gets an empty
    // TlsHandshake for its negotiation.
    if (remote.isOpen()) {
      // Marking the event as kept alive matters later: if the server had closed this reused
      // connection, HttpExchange.relayExchange tries once more on a fresh plain connection instead
      // of failing.
      ctx.currentEvent.setKeptAlive(true);
      remote.useFor(ctx.currentEvent);
    } else {
      if (remote instanceof ConnectRemoteConnection) {
        remote.connect(ctx.currentEvent);
        ((ConnectRemoteConnection) remote).negotiateTls(ctx.currentEvent, new TlsHandshake());
      } else {
        remote.connect(ctx.currentEvent);
      }
    }

    if (isWebSocketUpgrade(ctx.currentEvent.getRequestHeader())) {
      ctx.conn.setConnectionType(Connection.Type.WEBSOCKET);
      // The WebSocket takes over both connections until it closes, so returning false ends the
      // client loop afterwards.
      handleWebSocket(remote, ctx);
      return false;
    }

    ctx.conn.setConnectionType(Connection.Type.HTTP_1);
    ctx.conn.setHttpVersion(ctx.currentEvent.getProtocolVersion());

    boolean secure = (remote instanceof Http2RemoteConnection) || owningServer.isWebServer();
    // When this is false, HttpExchange closes a plain remote after the response.
    boolean persistent = remote.isPersistent();
    HttpExchange http = new HttpExchange(owningServer, ctx.currentEvent, ctx.clientSide, remote, persistent, secure);
    int keepAlive = http.relayExchange();
    // A keep-alive result of KEEP_ALIVE means the connection may serve another request; any other
    // value ends the loop in the caller.
    return keepAlive == HttpExchange.KEEP_ALIVE;
  }

  // opens the remote side of a CONNECT tunnel and negotiates with the client
  @SneakyThrows
  protected final ConnectRemoteConnection openTunnel(HandlerContext ctx, ConnectListener clientConn) throws IOException {
    // The order matters: the remote is connected before the client's handshake is read, so
    // ConnectAnswer can answer the CONNECT, and TLS with the remote comes before TLS with the
    // client.
    TlsHandshake handshake;
    ProxyEvent event = ctx.currentEvent;
    final ConnectRemoteConnection remote = (ConnectRemoteConnection) ctx.conn.getRemoteConnection(event);
    remote.setDestination(event);

    try {
      remote.connect(event);
      // If connecting to the remote fails, clientConn.connectFailed() is called before the exception is
      // rethrown.
      clientConn.connected(remote.getSocket());
    } catch (IOException ioe) {
      clientConn.connectFailed();
      throw ioe;
    }

    try {
      handshake = readClientHandshake(ctx.currentEvent, ctx.clientSide);
    } catch (java.io.EOFException eof) {
      // An EOF means the client left before sending anything after CONNECT. The event is dropped
      // as discarded, and the null return makes handleConnect stop.
      LOG.debug("Received EOF while reading client connect data from {}", event.getClientAddress());
      owningServer.fireRequestDiscarded(event);
      return null;
    }

    // A server name from the client's handshake replaces the CONNECT host for this event. The host
    // captured in handleConnect keeps the CONNECT value.
    if (handshake.getServerName() != null) {
      event.setHost(handshake.getServerName());
    }
    owningServer.fireReceivedRequestAddress(event);

    List<String> alpnList = handshake.getAlpnProtocols();
    if (alpnList != null) {
      Iterator<String> alpnIterator = alpnList.iterator();
      while (alpnIterator.hasNext()) {
        String alpn = alpnIterator.next();
        // Only "http/1.1" and, when owningServer.isHttp2() allows it, "h2" survive in the offered protocol
        // list; everything else is removed so the remote negotiates only protocols this handler
        // can relay.
        boolean found = "h2".equals(alpn) && owningServer.isHttp2() || "http/1.1".equals(alpn);
        if (!found) {
          alpnIterator.remove();
        }
      }
    }

    try {
      remote.negotiateTls(event, handshake);
    } catch (IOException ioe) {
      // The default remoteHandshakeFailed rethrows, so this null return is reached only when an
      // override returns normally.
      remoteHandshakeFailed(event, ioe);
      return null;
    }

    try {
      // The returned client side is stored in the context, so every later read and write, and the
      // final disconnect in serveClient, use it.
      ctx.clientSide = secureClient(remote, event, ctx.clientSide, ctx.conn);
    } catch (IOException ioe) {
      // Socket errors and EOF become a discarded event and a null return; any other failure
      // propagates.
      clientHandshakeFailed(event, ioe);
      return null;
    }

    return remote;
  }

  // handles a CONNECT request; returns true if more requests are expected on the client connection
  @SneakyThrows
  public boolean handleConnect(HandlerContext ctx) {
    ProxyEvent socketEvent = ctx.currentEvent;
    // If the CONNECT port equals the https default port, the port becomes -1, so URLs built later
    // leave it out. Any other port stays as it was.
    socketEvent.setProtocol("https");
    try {
      int port = HttpUtils.defaultPortOf(socketEvent.getProtocol());
      socketEvent.setDefaultPort(port);
      if (port == socketEvent.getPort())
        socketEvent.setPort(-1);
    } catch (HttpUtils.UnsupportedProtocolException e) {
      // For a protocol that HttpUtils doesn't know, the default port stays at the CONNECT port set
      // by serveClient.
      ;
    }

    // Captured before openTunnel, which may replace the host with the handshake's server name.
    // Each tunnelled request starts again from these CONNECT values.
    int defaultPort = socketEvent.getDefaultPort();
    String initialHost = socketEvent.getHost();
    int initialPort = socketEvent.getPort();

    ConnectRemoteConnection remote;
    try {
      // ConnectAnswer is told whether the remote connect succeeded or failed.
      remote = openTunnel(ctx, new ConnectAnswer(this, socketEvent, ctx));
    } catch (ConnectRemoteConnection.ExternalProxyNegotiationException epne) {
      // relay the external proxy's response to the client
      com.xk72.proxy.io.ThrottledOutputStream clientOut = ctx.clientSide.getOutput();
      clientOut.write(epne.getBuffer());
      clientOut.flush();
      // This is the only path that returns true, so serveClient goes on reading requests from the
      // client after relaying the external proxy's answer.
      return true;
    }

    if (remote == null)
      return false;

    try {
      // This confirms the client sends bytes before anything else is decided. Failure here goes
      // through clientHandshakeFailed.
      if (!peekRequest(socketEvent, ctx.clientSide.getInput()))
        return false;

      // With HTTP/2 agreed, Http2ProxyHandler relays the rest of the connection, and the CONNECT
      // handling ends afterwards.
      if ("h2".equals(ctx.clientSide.getAgreedProtocol())) {
        ctx.conn.setConnectionType(Connection.Type.HTTP_2);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Establishing HTTP/2 channel to " + ctx.currentEvent);
        }
        Http2ProxyHandler http2Handler = new Http2ProxyHandler(owningServer, this, ctx.currentEvent, ctx.conn, ctx.clientSide, remote);
        http2Handler.relayConnection();
        return false;
      }

      HttpFields requestHeaders = readHeaders(socketEvent, ctx.clientSide.getInput());

      // A null header means readHeaders found an empty header block, or an override of
      // tunnelReadFailed swallowed a read failure. Unless the CONNECT event already ended as
      // COMPLETE or EXCEPTION, the bytes are relayed as an opaque tunnel.
      if (requestHeaders == null) {
        ProxyEventStatus handshakeStatus = socketEvent.getStatus();
        if (handshakeStatus != ProxyEventStatus.COMPLETE && handshakeStatus != ProxyEventStatus.EXCEPTION) {
          relayTunnel(remote, ctx);
        }
        return false;
      }

      // Once an HTTP request has been found inside the tunnel, the CONNECT event itself is
      // dropped. The requests carry its timings instead.
      owningServer.fireRequestDiscarded(socketEvent);

      // The tunnelled scheme depends on whether the client side was wrapped by the ssl SwfHeader class;
      // its default port replaces the CONNECT default.
      String tunnelProtocol = ctx.clientSide instanceof com.xk72.proxy.ssl.SslClientConnection ? "https" : "http";
      // default port of the tunnelled protocol
      try {
        // If HttpUtils doesn't know the tunnelled protocol, the CONNECT default is kept.
        defaultPort = HttpUtils.defaultPortOf(tunnelProtocol);
      } catch (HttpUtils.UnsupportedProtocolException e) {
        ;
      }

      // The first tunnelled request copies the DNS, connect and TLS timings and the handshake
      // sizes from the CONNECT event, so the setup cost is charged to it. It is marked as not kept
      // alive.
      ctx.currentEvent = new ProxyEvent(owningServer);
      ctx.currentEvent.initWithTransaction(ctx.conn, socketEvent);
      ctx.currentEvent.setProtocol(webSocketProtocol(tunnelProtocol, requestHeaders));
      ctx.currentEvent.setDefaultPort(defaultPort);
      ctx.currentEvent.setHost(initialHost);
      ctx.currentEvent.setPort(initialPort);
      ctx.currentEvent.setStartTime(socketEvent.getStartTime());
      ctx.currentEvent.setDnsDuration(socketEvent.getDnsDuration());
      ctx.currentEvent.setConnectDuration(socketEvent.getConnectDuration());
      ctx.currentEvent.setSslDuration(socketEvent.getSslDuration());
      ctx.currentEvent.setClientSslDuration(socketEvent.getClientSslDuration());
      ctx.currentEvent.setRequestHandshakeSize(socketEvent.getRequestHandshakeSize());
      ctx.currentEvent.setResponseHandshakeSize(socketEvent.getResponseHandshakeSize());
      ctx.currentEvent.setKeptAlive(false);
      ctx.currentEvent.setClientKeptAlive(false);
      ctx.currentEvent.setSslInfo(socketEvent);
      owningServer.fireRequestStarted(ctx.currentEvent);

      // With the attribute present, the host is taken from the Host header instead of the CONNECT
      // target.
      applyTunnelledHeaders(ctx.currentEvent, requestHeaders, socketEvent.getAttribute("HttpProxyHandler.HOST_NAME_IS_RAW") != null);

      try {
        // The remote may be open already, or connected now to the CONNECT destination with a new
        // TlsHandshake built from the remote handshake.
        com.xk72.proxy.RemoteConnection connection = prepareHpm(remote.getRemoteHandshake(), ctx, socketEvent);

        if (isWebSocketUpgrade(ctx.currentEvent.getRequestHeader())) {
          ctx.conn.setConnectionType(Connection.Type.WEBSOCKET);
          handleWebSocket(connection, ctx);
          return false;
        }

        // The type follows the client side: a TLS-wrapped client is HTTPS, otherwise plain HTTP/1.
        ctx.conn.setConnectionType(ctx.clientSide instanceof com.xk72.proxy.ssl.SslClientConnection ? Connection.Type.HTTPS : Connection.Type.HTTP_1);

        // One tunnelled exchange per pass. The loop ends on a CLOSE result, a close request, a
        // read failure or a WebSocket upgrade.
        while (true) {
          boolean secure = true;
          boolean persistent = connection.isPersistent();

          HttpExchange http = new HttpExchange(owningServer, ctx.currentEvent, ctx.clientSide, connection, persistent, secure);
          int keepAlive = http.relayExchange();
          // A keep-alive result of CLOSE ends the tunnel; any other value goes on to read the next
          // tunnelled request.
          if (keepAlive == HttpExchange.CLOSE) {
            return false;
          }

          HttpFields headers;
          try {
            try {
              // As in serveClient, each isClosingRequested(true) is paired with readEnded in the
              // finally.
              if (ctx.conn.isClosingRequested(true)) {
                return false;
              }
              com.xk72.proxy.io.HttpInputStream in = ctx.clientSide.getInput();
              // Clearing the receive time lets the next header record when its own first byte
              // arrived. That time becomes the request's start time.
              in.forgetReceiveTime();
              headers = in.readHeader(true);
            } finally {
              ctx.conn.readEnded();
            }
          } catch (EOFException | SocketException e) {
            return false;
          } catch (SSLException e) {
            socketEvent.setException(e);
            owningServer.fireRequestFailed(socketEvent);
            return false;
          }

          ProxyEvent request = new ProxyEvent(owningServer);
          request.initWithTransaction(ctx.conn, socketEvent);
          request.setProtocol(webSocketProtocol(tunnelProtocol, headers));
          request.setDefaultPort(defaultPort);
          request.setHost(initialHost);
          request.setPort(initialPort);

          // Later tunnelled requests copy no setup timings and are marked kept alive on both
          // sides, since they reuse the tunnel.
          request.setStartTime(new Date(headers.getReceiveTime()));
          request.setKeptAlive(true);
          request.setClientKeptAlive(true);
          request.setSslInfo(ctx.currentEvent);

          ctx.currentEvent = request;
          owningServer.fireRequestStarted(ctx.currentEvent);

          applyTunnelledHeaders(request, headers, socketEvent.getAttribute("HttpProxyHandler.HOST_NAME_IS_RAW") != null);

          // The remote is looked up again for the new event, which may need a different or a
          // reopened connection.
          connection = prepareHpm(remote.getRemoteHandshake(), ctx, socketEvent);
          if (isWebSocketUpgrade(ctx.currentEvent.getRequestHeader())) {
            ctx.conn.setConnectionType(Connection.Type.WEBSOCKET);
            handleWebSocket(connection, ctx);
            return false;
          }
        }
      } catch (ConnectRemoteConnection.ExternalProxyNegotiationException epne) {
        // relay the external proxy's response to the client
        com.xk72.proxy.io.ThrottledOutputStream clientOut = ctx.clientSide.getOutput();
        // The external proxy's answer is relayed, and the method then falls through to return
        // false.
        clientOut.write(epne.getBuffer());
        clientOut.flush();
      }
    } finally {
      try {
        // Runs on every exit, including the HTTP/2, raw tunnel and WebSocket paths. A "Socket is
        // closed" error is expected here and isn't logged.
        ctx.conn.closeRemoteConnections();
      } catch (SocketException se) {
        if ("Socket is closed".equals(se.getMessage()) == false)
          LOG.warn("HttpProxyHandler: failed to close remote connection: " + se, se);
      } catch (IOException ioe) {
        LOG.warn("HttpProxyHandler: failed to close remote connection: " + ioe, ioe);
      }
    }

    // Reached only after an external proxy negotiation answer from inside the tunnel has been
    // relayed.
    return false;
  }

  public TlsHandshake readClientHandshake(ProxyEvent event, com.xk72.proxy.ClientConnection clientConn) throws IOException {
    // The default reads nothing from the client and offers an empty handshake with no server name.
    return new TlsHandshake();
  }

  @SneakyThrows
  public void remoteHandshakeFailed(ProxyEvent event, IOException ioe) {
    // Rethrows the checked exception through SneakyThrows, although the method declares none.
    throw ioe;
  }

  public com.xk72.proxy.ClientConnection secureClient(final ConnectRemoteConnection remote, ProxyEvent event, com.xk72.proxy.ClientConnection clientConnection, Connection connection) throws IOException {
    // The default keeps the client connection as it is.
    return clientConnection;
  }

  // socket errors and EOF end the event quietly, anything else is rethrown
  @SneakyThrows
  public void clientHandshakeFailed(ProxyEvent event, IOException ioe) {
    // Rethrowing inside a try sorts the failure by type. Only a SocketException or EOFException is
    // absorbed as discarded; anything else propagates through SneakyThrows.
    try {
      throw ioe;
    } catch (SocketException se) {
      owningServer.fireRequestDiscarded(event);
    } catch (java.io.EOFException eof) {
      owningServer.fireRequestDiscarded(event);
    }
  }

  @SneakyThrows
  public void tunnelReadFailed(ProxyEvent event, IOException ioe) {
    // The default rethrows, so readHeaders returns null after a read failure only when an override
    // absorbs it.
    throw ioe;
  }

  private boolean peekRequest(ProxyEvent event, com.xk72.proxy.io.HttpInputStream clientIn) {
    byte peekbuf[] = new byte[32];
    int count = 0;
    try {
      // Reads up to 32 bytes and pushes back exactly the count read, so the next header read sees
      // the whole stream. A count below zero is turned into an EOF for clientHandshakeFailed.
      count = clientIn.read(peekbuf);
      if (count < 0)
        throw new java.io.EOFException();
      clientIn.unread(peekbuf, 0, count); // push the peeked bytes back for the real read
    } catch (IOException ioe) {
      clientHandshakeFailed(event, ioe);
      return false;
    }

    return true;
  }

  private HttpFields readHeaders(ProxyEvent event, com.xk72.proxy.io.HttpInputStream clientIn) {
    HttpFields requestHeaders;
    try {
      // Clears the previous receive time so the header's time is when this request's first byte
      // arrived.
      clientIn.forgetReceiveTime();
      requestHeaders = clientIn.readHeader(true);
      if (requestHeaders.isEmpty())
        return null;
    } catch (IOException ioe) {
      tunnelReadFailed(event, ioe);
      return null;
    }
    return requestHeaders;
  }

  /**
   * Applies the headers of a request received through a CONNECT tunnel to the event.
   */
  @SneakyThrows
  private void applyTunnelledHeaders(ProxyEvent clientRequest, HttpFields requestHeaders, boolean isServerNameExtensionRaw) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Received tunnelled request " + requestHeaders.getFirstLine());
    }

    // Proxy-Connection is removed from a tunnelled request, and a note recording its value is
    // added to the event's list attribute.
    if (requestHeaders.getField("Proxy-Connection") != null) {
      clientRequest.addToListAttribute("com.xk72.charles.NOTES", "Removed invalid header: Proxy-Connection: " + requestHeaders.getField("Proxy-Connection"));
      requestHeaders.removeField("Proxy-Connection");
    }

    clientRequest.setRequestHeader(requestHeaders);
    clientRequest.setRequestHeaderSize((int) requestHeaders.getRawSize());
    // A malformed request line throws HttpFieldsException, which propagates through SneakyThrows.
    String path = applyRequestLine(clientRequest);

    if (isServerNameExtensionRaw) {
      // take the host from the Host header
      String hostHeader = requestHeaders.getHost();
      if (hostHeader != null) {
        // Only the host part is used: "example.com:8443" gives "example.com", and the port isn't
        // taken from Host.
        if (hostHeader.indexOf(':') != -1)
          hostHeader = hostHeader.substring(0, hostHeader.indexOf(':'));
        clientRequest.setHost(hostHeader);
      }
    }
    owningServer.fireReceivedRequestAddress(clientRequest);

    String protocol = clientRequest.getProtocol() != null ? clientRequest.getProtocol() : "http";
    String url = protocol + "://" + clientRequest.getHost() + (clientRequest.getPort() != -1 ? ":" + clientRequest.getPort() : "") + (!path.startsWith("/") ? "/" : "") + path;
    URL u;
    try {
      u = UrlUtil.parseUrl(url);
    } catch (MalformedURLException e) {
      throw new IOException("Malformed HTTP URL \"" + url + "\"");
    }
    clientRequest.setHost(u.getHost());
    clientRequest.setPort(u.getPort());
    if (path.startsWith("/")) {
      clientRequest.setFile(u.getFile());
    } else {
      // A path sent without a slash keeps that form: a URL file of "/x" is stored as "x", and an
      // empty file as "".
      if (u.getFile().length() > 0)
        clientRequest.setFile(u.getFile().substring(1));
      else
        clientRequest.setFile("");
    }
    // The protocol is taken from the parsed URL only when the event had one; "http" was used just
    // for parsing a null protocol.
    if (clientRequest.getProtocol() != null)
      clientRequest.setProtocol(u.getProtocol());
    else
      clientRequest.setProtocol(null);
    if (clientRequest.getPath().length() == 0)
      clientRequest.setPath("/");

    requestUrlApplied(clientRequest);
    owningServer.fireReceivedRequestURL(clientRequest);
    // Access is checked only after the URL has been applied and the listeners notified. A denial
    // reaches serveClient's outer catch as a 403.
    owningServer.checkAccess(clientRequest);
  }

  private static com.xk72.proxy.RemoteConnection prepareHpm(final TlsHandshake sslHeaders, HandlerContext ctx, ProxyEvent socketEvent) throws IOException {
    // For an open connection, useFor attaches it to the current event and nothing is reconnected.
    com.xk72.proxy.RemoteConnection connection = ctx.conn.getRemoteConnection(ctx.currentEvent);
    if (connection.isOpen()) {
      connection.useFor(ctx.currentEvent);
    } else {
      if (connection instanceof ConnectRemoteConnection) {
        ConnectRemoteConnection con = (ConnectRemoteConnection) connection;
        // A new tunnel connection always targets the CONNECT destination, and each negotiation
        // gets its own TlsHandshake built from the stored one.
        con.setDestination(socketEvent);
        con.connect(ctx.currentEvent);
        TlsHandshake sslCopy = new TlsHandshake(sslHeaders);
        con.negotiateTls(ctx.currentEvent, sslCopy);
      } else {
        connection.connect(ctx.currentEvent);
      }
    }
    return connection;
  }

  // relays the raw tunnel traffic between client and remote
  @SneakyThrows
  protected final void relayTunnel(ConnectRemoteConnection remote, HandlerContext ctx) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Establishing HTTP tunnel to " + ctx.currentEvent);
    }

    Connection.Type type;
    // A tunnel through an upstream proxy counts as PROXIED first. Otherwise a remote handshake
    // with a TLS session makes it OPAQUE_TLS, and anything else is OPAQUE.
    if (remote instanceof SslRemoteConnection && ((SslRemoteConnection) remote).isTunnelledViaProxy()) {
      type = Connection.Type.PROXIED;
    } else if (remote.getRemoteHandshake().getSession() != null) {
      type = Connection.Type.OPAQUE_TLS;
    } else {
      type = Connection.Type.OPAQUE;
    }
    ctx.conn.setConnectionType(type);

    // The access check happens before any byte is pumped, so a denial stops the tunnel before
    // traffic flows.
    ctx.currentEvent.setTunnel(true);
    owningServer.fireReceivedRequestURL(ctx.currentEvent);
    owningServer.checkAccess(ctx.currentEvent);

    com.xk72.proxy.io.TunnelPump clientToRemoteTunnel;
    com.xk72.proxy.io.TunnelPump remoteToClientTunnel;
    com.xk72.proxy.io.HttpInputStream clientIn = ctx.clientSide.getInput();
    com.xk72.proxy.io.ThrottledOutputStream clientOut = ctx.clientSide.getOutput();
    com.xk72.proxy.io.ThrottledOutputStream remoteOut = remote.getOutput();
    com.xk72.proxy.io.HttpInputStream remoteIn = remote.getInput();
    clientToRemoteTunnel = new RequestPump(clientIn, remoteOut, owningServer, ctx.currentEvent);
    remoteToClientTunnel = new ResponsePump(remoteIn, clientOut, owningServer, ctx.currentEvent);
    clientToRemoteTunnel.startPumping();
    remoteToClientTunnel.startPumping();
    owningServer.fireReceivedResponseHeader(ctx.currentEvent);
    // Each wait times out after 100 ms, so the loop polls both pumps and the close request at
    // least every 200 ms, even without a notify.
    synchronized (remoteToClientTunnel) {
      synchronized (clientToRemoteTunnel) {
        while (remoteToClientTunnel.isRunning() && clientToRemoteTunnel.isRunning()) {
          // On a close request, pumpUntilDone forwards what is waiting before the loop is left.
          if (pumpUntilDone(remoteToClientTunnel, clientToRemoteTunnel, ctx.conn))
            break;
          try {
            remoteToClientTunnel.wait(100);
          } catch (InterruptedException ie) {
            ;
          }
          try {
            clientToRemoteTunnel.wait(100);
          } catch (InterruptedException ie) {
            ;
          }
        }
      }
    }
    remoteToClientTunnel.stopPumping();
    clientToRemoteTunnel.stopPumping();

    // A remote-side error is rethrown only if no response bytes were counted, so it reaches
    // serveClient's error handling. Later errors are logged, unless closing was requested or the
    // message is a reset.
    if (remoteToClientTunnel.getError() != null) {
      if (ctx.currentEvent.getResponseSize() == 0)
        throw remoteToClientTunnel.getError();
      else if (ctx.conn.isClosingRequested() == false && isConnectionResetIOException(remoteToClientTunnel.getError()) == false)
        LOG.warn(ctx.currentEvent + ": " + remoteToClientTunnel.getError(), remoteToClientTunnel.getError());
    }

    // The receiving buffer is cleared before each listener call, so listeners see no body for the
    // tunnel. The request event is fired only once the tunnel has ended.
    ctx.currentEvent.setReceivingBuffer(null);
    ctx.currentEvent.setReceivingBufferLength(0);
    owningServer.fireReceivedRequest(ctx.currentEvent);
    remoteOut.flush();

    ctx.currentEvent.setEndTime(new Date());
    ctx.currentEvent.setReceivingBuffer(null);
    ctx.currentEvent.setReceivingBufferLength(0);
    owningServer.fireReceivedResponse(ctx.currentEvent);
    owningServer.fireRequestComplete(ctx.currentEvent);
    clientOut.flush();
  }

  /**
   * WebSocket per RFC6455.
   */
  @SneakyThrows
  private void handleWebSocket(com.xk72.proxy.RemoteConnection connection, HandlerContext ctx) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Handling WebSocket request to " + ctx.currentEvent);
    }
    ctx.currentEvent.setWebSocket(true);

    HttpExchange websocketRequest;
    boolean secure = true;
    boolean persistent = connection.isPersistent();

    UpgradeResponse upgrade;
    websocketRequest = new HttpExchange(owningServer, ctx.currentEvent, ctx.clientSide, connection, persistent, secure);
    // The upgrade request is sent with an empty body, and interim 1xx answers other than 101 are
    // passed over while reading.
    upgrade = websocketRequest.relayUpgrade((HttpFields) ctx.currentEvent.getRequestHeader());
    // Any status other than 101 is relayed as an ordinary response with keepClient false. The
    // caller returns false anyway, so the client connection ends after it.
    if (upgrade.getResponse().getResponseStatus() == 101) {
      // web socket!
      owningServer.fireReceivedResponseHeader(ctx.currentEvent);
      com.xk72.proxy.io.HttpInputStream clientIn = ctx.clientSide.getInput();
      com.xk72.proxy.io.ThrottledOutputStream clientOut = ctx.clientSide.getOutput();
      clientOut.writeHeader(upgrade.getResponse(), true);
      clientOut.flush();

      owningServer.fireWebSocketOpened(ctx.currentEvent);

      // The extensions negotiated in the server's 101 answer are handed to both frame pumps.
      final com.xk72.charles.ssl.WebSocketExtension[] extensions = com.xk72.proxy.websocket.WebSocketUtils.parseExtensions(upgrade.getResponse().getFieldValues("Sec-WebSocket-Extensions"));
      if (LOG.isDebugEnabled())
        LOG.debug("Negotiated WebSocket extensions: " + Arrays.toString(upgrade.getResponse().getFieldValues("Sec-WebSocket-Extensions")));

      OutputStream remoteOut = connection.getOutput();
      InputStream remoteIn = connection.getInput();

      com.xk72.proxy.io.TunnelPump clientToRemoteTunnel = new com.xk72.proxy.websocket.WebSocketRequestPump(clientIn, remoteOut, owningServer, ctx.currentEvent, extensions);
      com.xk72.proxy.io.TunnelPump remoteToClientTunnel = new com.xk72.proxy.websocket.WebSocketResponsePump(remoteIn, clientOut, owningServer, ctx.currentEvent, extensions);

      clientToRemoteTunnel.startPumping();
      remoteToClientTunnel.startPumping();
      synchronized (remoteToClientTunnel) {
        synchronized (clientToRemoteTunnel) {
          while (remoteToClientTunnel.isRunning() && clientToRemoteTunnel.isRunning()) {
            if (pumpUntilDone(remoteToClientTunnel, clientToRemoteTunnel, ctx.conn))
              break;
            try {
              remoteToClientTunnel.wait(100);
            } catch (InterruptedException ie) {
              ;
            }
            try {
              clientToRemoteTunnel.wait(100);
            } catch (InterruptedException ie) {
              ;
            }
          }
        }
      }
      remoteToClientTunnel.stopPumping();
      clientToRemoteTunnel.stopPumping();

      remoteToClientTunnel.getWaiting();
      clientToRemoteTunnel.getWaiting();

      // After both pumps stop, all four streams are closed and any failure to close is ignored.
      try {
        clientIn.close();
      } catch (IOException ioe) {
      }
      try {
        remoteIn.close();
      } catch (IOException ioe) {
      }
      try {
        remoteOut.close();
      } catch (IOException ioe) {
      }
      try {
        clientOut.close();
      } catch (IOException ioe) {
      }

      // Same rule as for the raw tunnel: an error is rethrown only when no response bytes were
      // counted.
      if (remoteToClientTunnel.getError() != null) {
        if (ctx.currentEvent.getResponseSize() == 0)
          throw remoteToClientTunnel.getError();
        else if (ctx.conn.isClosingRequested() == false && isConnectionResetIOException(remoteToClientTunnel.getError()) == false)
          LOG.warn(ctx.currentEvent + ": " + remoteToClientTunnel.getError(), remoteToClientTunnel.getError());
      }

      ctx.currentEvent.setEndTime(new Date());
      ctx.currentEvent.setReceivingBuffer(null);
      ctx.currentEvent.setReceivingBufferLength(0);
      owningServer.fireReceivedResponse(ctx.currentEvent);
      owningServer.fireRequestComplete(ctx.currentEvent);
    } else {
      // no web socket
      websocketRequest.relayResponse((HttpFields) ctx.currentEvent.getRequestHeader(), upgrade.getResponse(), upgrade.getResponseTime(), upgrade.getResponseRawSize(), false);
    }
  }

  private static boolean isWebSocketUpgrade(Fields fields) {
    // Null fields give false, and the Upgrade value is compared ignoring case.
    return fields != null && "websocket".equalsIgnoreCase(fields.getField("Upgrade"));
  }

  // maps http/https to ws/wss for WebSocket upgrade requests
  static protected String webSocketProtocol(String protocol, Fields requestHeaders) {
    // A null protocol becomes "ws", any other protocol passes through unchanged, and requests that
    // aren't upgrades keep the protocol as given.
    if (isWebSocketUpgrade(requestHeaders)) {
      if ("https".equals(protocol))
        return "wss";
      else if ("http".equals(protocol))
        return "ws";
      else if (protocol == null)
        return "ws";
      else
        return protocol;
    }
    return protocol;
  }

  private static boolean pumpUntilDone(com.xk72.proxy.io.TunnelPump tunnel, com.xk72.proxy.io.TunnelPump altTunnel, Connection hc) {
    // On a close request, this asks altTunnel how much is waiting and has tunnel pump that amount,
    // until altTunnel reports it drained or either pump stops. Returning true makes the caller
    // leave its wait loop.
    if (hc.isClosingRequested(false)) {
      while (tunnel.isRunning() && altTunnel.isRunning()) {
        long remaining = altTunnel.getWaiting();
        tunnel.pumpWaiting(remaining);
        boolean eof = altTunnel.isDrained(remaining);
        if (eof)
          break;
      }
      return true;
    }
    return false;
  }

  private static boolean isConnectionResetIOException(IOException ioe) {
    // Matches substrings of the message. A null message never counts as a reset.
    String msg = ioe.getMessage();
    if (msg != null) {
      if (msg.indexOf("Connection reset by peer") != -1)
        return true;
      if (msg.indexOf("Connection reset") != -1)
        return true;
      if (msg.indexOf("Broken pipe") != -1)
        return true;
    }
    return false;
  }

  private void handleIOExceptionOrThrow(ProxyEvent clientEvent, IOException ioe) throws IOException {
    // "Connection reset by peer" & "Broken pipe" handled here
    if (isConnectionResetIOException(ioe)) {
      // A reset or broken pipe ends the transaction as complete, with no error response.
      markTransactionEnd(clientEvent);
      owningServer.fireRequestComplete(clientEvent);
    } else {
      throw ioe;
    }
  }

  private static boolean isConnectionResetSocket(SocketException se) {
    String msg = se.getMessage();
    // Unlike isConnectionResetIOException, "Broken pipe" doesn't match here, so a SocketException
    // with that message is reported as an error by serveClient.
    if (msg != null && (msg.indexOf("Connection reset by peer") != -1 || msg.indexOf("Connection reset") != -1))
      return true;
    return false;
  }

  private void handleSocketException(ProxyEvent clientEvent, SocketException se) throws SocketException {
    // "Connection reset by peer" handled here
    if (isConnectionResetSocket(se)) {
      markTransactionEnd(clientEvent);
      owningServer.fireRequestComplete(clientEvent);
    } else {
      throw se;
    }
  }

  private static void markTransactionEnd(ProxyEvent clientEvent) {
    // Only the first end time sticks, so later calls can't move it.
    clientEvent.setTransactionEndIfUnset(new Date());
  }

  private void readRequest(ProxyEvent proxyEvent, com.xk72.proxy.io.HttpInputStream clientIn) throws IOException {
    clientIn.forgetReceiveTime();
    HttpFields requestHeaders = clientIn.readHeader(true);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Received request " + requestHeaders.getFirstLine());
    }

    // The start time is when the header's first byte arrived. Listeners notified of the start see
    // the event before the request header is set on it.
    proxyEvent.setStartTime(new Date(requestHeaders.getReceiveTime()));
    owningServer.fireRequestStarted(proxyEvent);

    proxyEvent.setRequestHeader(requestHeaders);
    proxyEvent.setRequestHeaderSize((int) requestHeaders.getRawSize());
  }

  // sets method and protocol version from the request line and returns the request target
  protected String applyRequestLine(ProxyEvent clientRequest) throws HttpFieldsException {
    clientRequest.setMethod(((HttpFields) clientRequest.getRequestHeader()).getRequestMethod());
    clientRequest.setProtocolVersion(((HttpFields) clientRequest.getRequestHeader()).getRequestProtocolVersion());

    return ((HttpFields) clientRequest.getRequestHeader()).getRequestString();
  }

  // hook for subclasses, called once the request URL has been applied
  protected void requestUrlApplied(ProxyEvent event) {
  }

  // applies the request URL to the event
  protected void applyRequestUrl(ProxyEvent clientRequest, String path) throws ProxyException {
    URL u;
    try {
      u = UrlUtil.parseUrl(path);
    } catch (MalformedURLException mue) {
      // A target that isn't an absolute URL and doesn't start with "/" is rejected outright.
      if (path.startsWith("/") == false)
        throw new ProxyException("Malformed request URL \"" + path + "\"");
      // A path like "/x" arrives on a transparent or owningServer.isWebServer() connection, so the URL is rebuilt
      // from the Host header; otherwise it is rejected.
      if (owningServer.isWebServer() || owningServer.isTransparent()) {
        Fields requestHeader = clientRequest.getRequestHeader();
        String host = requestHeader.getHost();
        String httpUrl = webSocketProtocol("http", requestHeader) + "://" + host + path;
        try {
          u = UrlUtil.parseUrl(httpUrl);
        } catch (MalformedURLException mue2) {
          throw new ProxyException("Malformed request URL \"" + httpUrl + "\"");
        }
      } else {
        throw new ProxyException("Malformed request URL \"" + path + "\". Consider enabling Transparent proxying.");
      }
    }
    clientRequest.setProtocol(u.getProtocol());
    clientRequest.setHost(u.getHost());
    clientRequest.setPort(u.getPort());
    clientRequest.setFile(u.getFile());
    // The default port comes from the parsed URL's protocol. An empty file gets the path "/".
    clientRequest.setDefaultPort(UrlUtil.defaultPortOf(u));
    if (u.getFile().length() == 0)
      clientRequest.setPath("/");
  }

}
