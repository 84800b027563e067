package com.xk72.proxy.http2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Date;

import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;

/**
 * One stream of a relayed HTTP/2 connection, recorded as one transaction. Its request comes from
 * the client, or from the server's PUSH_PROMISE for a pushed stream, and its response from the
 * server. The listeners are told under the stream's lock, in the order of an HTTP/1 exchange;
 * frames are sent outside it, so that a side that is slow to read holds up only its own direction.
 */
final class Http2Stream implements StreamHandler {

  private static final int REFUSED_STREAM = 0x7;

  private final Http2ProxyHandler handler;
  private final int streamId;
  // the stream that a pushed stream was promised on; 0 for a stream that the client opened
  private final int associatedStreamId;
  private ProxyEvent event;
  // dropped once the transaction is done, as the event holds the bodies
  private ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
  private ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
  // the server knows of the stream, so frames of it pass
  private boolean forwarded;
  private boolean requestSent;
  private boolean responseStarted;
  // the transaction has been completed or failed
  private boolean done;
  private boolean resetForwarded;
  private volatile boolean requestEnded;
  private volatile boolean responseEnded;
  private volatile boolean reset;

  Http2Stream(Http2ProxyHandler handler, int streamId, int associatedStreamId) {
    this.handler = handler;
    this.streamId = streamId;
    this.associatedStreamId = associatedStreamId;
  }

  int getStreamId() {
    return streamId;
  }

  /**
   * Whether both sides have ended the stream.
   */
  boolean isEnded() {
    return requestEnded && responseEnded;
  }

  boolean isClosed() {
    return isEnded() || reset;
  }

  public void onHeaders(Http2Fields headers, boolean endStream) throws IOException {
    boolean fromClient = handler.fromClient();
    boolean push = false;
    boolean refused = false;
    synchronized (this) {
      if(event == null && (fromClient || associatedStreamId != 0)) {
        push = !fromClient;
        refused = !startRequest(headers);
        forwarded = !refused;
      } else if(!forwarded || reset) {
        return;
      } else if(!fromClient && !responseStarted && headers.getResponseStatus() / 100 != 1) {
        responseStarted = true;
        // a server may answer before the request has ended
        requestSent();
        event.setResponseBeginTime(new Date(receiveTime(headers)));
        event.setResponseHeader(headers);
        event.setResponseHeaderSize((int) headers.getRawSize());
        handler.server.nEtT(event);
      }
    }
    if(refused) {
      (push ? handler.remoteEndPoint : handler.clientEndPoint).send(resetFrame(REFUSED_STREAM));
    } else if(push) {
      handler.clientEndPoint.sendHeaders(Frame$Type.PUSH_PROMISE, associatedStreamId, streamId, headers, false);
      requestEnded();
    } else {
      (fromClient ? handler.remoteEndPoint : handler.clientEndPoint).sendHeaders(Frame$Type.HEADERS, streamId, 0, headers, endStream);
      if(endStream) {
        ended(fromClient);
      }
    }
  }

  public void onData(Frame frame) throws IOException {
    boolean fromClient = handler.fromClient();
    byte[] bytes = frame.getBytes();
    int offset = 9;
    int length = frame.getPayloadLength();
    if(frame.hasFlag((byte) 0x08)) {
      // padded: the pad length comes first and the padding last
      offset++;
      length -= 1 + (bytes[9] & 0xff);
    }
    synchronized (this) {
      if(!forwarded) {
        return;
      }
      if(event != null && !done && length > 0) {
        (fromClient ? requestBody : responseBody).write(bytes, offset, length);
      }
    }
    (fromClient ? handler.remoteEndPoint : handler.clientEndPoint).send(frame);
    if(frame.hasFlag((byte) 0x01)) {
      ended(fromClient);
    }
  }

  public void onReset(int errorCode, Http2ProxyHandler.Role role) throws IOException {
    synchronized (this) {
      reset = true;
      if(event != null && !done) {
        fail(new IOException("The " + (role == Http2ProxyHandler.Role.CLIENT ? "client" : "server") + " reset the stream with error code 0x" + Integer.toHexString(errorCode)));
      }
    }
    onPeerReset(errorCode, role);
  }

  public void onPeerReset(int errorCode, Http2ProxyHandler.Role role) throws IOException {
    synchronized (this) {
      if(!forwarded || resetForwarded) {
        return;
      }
      resetForwarded = true;
    }
    (role == Http2ProxyHandler.Role.CLIENT ? handler.remoteEndPoint : handler.clientEndPoint).send(resetFrame(errorCode));
  }

  public void onWindowUpdate(int increment) throws IOException {
    boolean fromClient = handler.fromClient();
    synchronized (this) {
      if(!forwarded) {
        return;
      }
    }
    byte[] payload = new byte[4];
    Frame.writeInt(payload, 0, increment);
    (fromClient ? handler.remoteEndPoint : handler.clientEndPoint).send(new Frame(Frame$Type.WINDOW_UPDATE, (byte) 0, streamId, payload, 0, 4));
  }

  /**
   * The connection has closed: a transaction that hasn't ended fails.
   */
  synchronized void connectionClosed() {
    if(event != null && !done) {
      fail(new IOException("The HTTP/2 connection closed before the stream ended"));
    }
  }

  /**
   * Starts the transaction with the request's header block, as the HTTP/1 handler does with a
   * tunnelled request, and says whether the client may make it.
   */
  private boolean startRequest(Http2Fields headers) {
    ProxyEvent connect = handler.connectEvent;
    event = new ProxyEvent(handler.server);
    event.initWithTransaction(handler.connection, connect);
    event.setProtocol("https");
    event.setDefaultPort(connect.getDefaultPort() != -1 ? connect.getDefaultPort() : 443);
    event.setHost(connect.getHost());
    event.setPort(connect.getPort());
    String authority = headers.getField(":authority");
    if(event.getHost() == null && authority != null) {
      URI uri = URI.create("https://" + authority);
      event.setHost(uri.getHost());
      event.setPort(uri.getPort() != event.getDefaultPort() ? uri.getPort() : -1);
    }
    event.setMethod(headers.getField(":method"));
    String path = headers.getField(":path");
    event.setFile(path != null ? path : "/");
    event.setProtocolVersion("HTTP/2.0");
    event.setSslInfo(connect);
    if(handler.takeFirstStream()) {
      // the first stream carries the CONNECT's timings and handshake sizes, as the first request
      // of a tunnel does
      event.setStartTime(connect.getStartTime() != null ? connect.getStartTime() : new Date(receiveTime(headers)));
      event.setDnsDuration(connect.getDnsDuration());
      event.setConnectDuration(connect.getConnectDuration());
      event.setSslDuration(connect.getSslDuration());
      event.setClientSslDuration(connect.getClientSslDuration());
      event.setRequestHandshakeSize(connect.getRequestHandshakeSize());
      event.setResponseHandshakeSize(connect.getResponseHandshakeSize());
      event.setKeptAlive(false);
      event.setClientKeptAlive(false);
    } else {
      event.setStartTime(new Date(receiveTime(headers)));
      event.setKeptAlive(true);
      event.setClientKeptAlive(true);
    }
    handler.server.b_(event);
    event.setRequestHeader(headers);
    event.setRequestHeaderSize((int) headers.getRawSize());
    handler.server.sZNF(event);
    handler.server.zINA(event);
    try {
      handler.server.UTsu(event);
    } catch (ProxyDenyException ex) {
      reset = true;
      done = true;
      event.setException(ex);
      event.setTransactionEndIfUnset(new Date());
      handler.server.Zxlc(event);
      return false;
    }
    handler.remote.zINA(event);
    event.setRequestBeginTime(new Date());
    return true;
  }

  private void ended(boolean fromClient) {
    if(fromClient) {
      requestEnded();
    } else {
      responseEnded();
    }
  }

  private synchronized void requestEnded() {
    requestEnded = true;
    if(event != null && !done) {
      requestSent();
      event.setRequestBody(requestBody.size() > 0 ? requestBody.toByteArray() : null);
      event.setRequestSize(requestBody.size());
    }
  }

  private void requestSent() {
    if(!requestSent) {
      requestSent = true;
      event.setRequestBody(requestBody.size() > 0 ? requestBody.toByteArray() : null);
      event.setRequestSize(requestBody.size());
      event.setRequestCompleteTime(new Date());
      handler.server.QkkA(event);
    }
  }

  private synchronized void responseEnded() {
    responseEnded = true;
    if(event != null && !done && responseStarted) {
      done = true;
      event.setResponseBody(responseBody.size() > 0 ? responseBody.toByteArray() : null);
      event.setResponseSize(responseBody.size());
      event.setEndTime(new Date());
      event.setStatus(ProxyEventStatus.COMPLETE);
      handler.server.XsLc(event);
      handler.server.fBXP(event);
      requestBody = null;
      responseBody = null;
    }
  }

  private void fail(IOException ex) {
    done = true;
    event.setException(ex);
    event.setTransactionEndIfUnset(new Date());
    handler.server.rgYA(event);
    requestBody = null;
    responseBody = null;
  }

  private Frame resetFrame(int errorCode) {
    byte[] payload = new byte[4];
    Frame.writeInt(payload, 0, errorCode);
    return new Frame(Frame$Type.RST_STREAM, (byte) 0, streamId, payload, 0, 4);
  }

  private static long receiveTime(Http2Fields headers) {
    return headers.getReceiveTime() > 0 ? headers.getReceiveTime() : System.currentTimeMillis();
  }
}
