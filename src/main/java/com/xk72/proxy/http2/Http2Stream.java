package com.xk72.proxy.http2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpExchange;

/**
 * One stream of a relayed HTTP/2 connection, recorded as one transaction. Its request comes from
 * the client, or from the server's PUSH_PROMISE for a pushed stream, and its response from the
 * server. The listeners are told in the order of an HTTP/1 exchange, and what is sent on is what
 * the event holds after them. They are told under the stream's lock, but of a body that they asked
 * to have whole, which is gathered and then sent on from a thread of the stream's own, so that a
 * request held at a breakpoint holds up no other stream; frames are sent outside the lock, so that a
 * side that is slow to read holds up only its own direction.
 */
final class Http2Stream implements StreamHandler {

  /**
   * Named after the handler's logger, so stream messages appear under the handler.
   */
  private static final Logger logger = LoggerFactory.getLogger("com.xk72.proxy.http2.Http2ProxyHandler");

  /**
   * HTTP/2 error codes, sent in the 4-byte payload of a RST_STREAM frame.
   */
  private static final int REFUSED_STREAM = 0x7;
  private static final int CANCEL = 0x8;

  private final Http2ProxyHandler handler;
  private final int streamId;
  // the id that the server knows the stream by; 0 until it is told of it
  private volatile int remoteStreamId;
  // the stream that a pushed stream was promised on; 0 for a stream that the client opened
  private final int associatedStreamId;
  private ProxyEvent event;
  // dropped once the transaction is done, as the event holds the bodies
  private ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
  private ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
  // the other side knows of the stream, so frames of it pass
  private boolean forwarded;
  // the body from the client, or from the server, is gathered whole for the listeners
  private boolean bufferRequest;
  private boolean bufferResponse;
  // the trailers that follow a gathered body
  private Http2Fields trailers;
  // stream WINDOW_UPDATEs from the server, and from the client, less gathered body sent to it
  private final long[] credit = new long[2];
  /**
   * Set once the listeners have been told of the whole request, so that they are told only once.
   */
  private boolean requestSent;
  /**
   * Set by the first final status only; 1xx responses don't start the response.
   */
  private boolean responseStarted;
  // the transaction has been completed or failed
  private boolean done;
  /**
   * A reset is passed to the other side at most once.
   */
  private boolean resetForwarded;
  /**
   * Volatile, as isEnded and isClosed read these without the lock.
   */
  private volatile boolean requestEnded;
  private volatile boolean responseEnded;
  private volatile boolean reset;

  Http2Stream(Http2ProxyHandler handler, int streamId, int associatedStreamId) {
    this.handler = handler;
    this.streamId = streamId;
    this.associatedStreamId = associatedStreamId;
    // A pushed stream has the server's id on both sides; a stream the client opens gets its server
    // id only when its first header block is sent there.
    this.remoteStreamId = associatedStreamId != 0 ? streamId : 0;
  }

  int getStreamId() {
    return streamId;
  }

  int getRemoteStreamId() {
    return remoteStreamId;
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

  /**
   * What to do is decided under the lock and the frames are sent after it. The first block of a
   * client stream, or a server block on a promised stream, starts the transaction; a later block
   * is either trailers of a gathered body or the response header.
   */
  public void onHeaders(Http2Fields headers, boolean endStream) throws IOException {
    boolean fromClient = handler.fromClient();
    boolean push = false;
    boolean refused = false;
    boolean gathered;
    synchronized (this) {
      if(event == null && !reset && (fromClient || associatedStreamId != 0)) {
        push = !fromClient;
        // A disabled push is refused before startRequest runs, so its event stays null; a denied
        // request has already failed in startRequest.
        refused = push && pushDisabled() || !startRequest(headers);
        reset = refused;
        // A pushed request has no body to gather, as its PUSH_PROMISE ends it.
        bufferRequest = !refused && !push && event.isBufferRequestBody();
        forwarded = !refused && !bufferRequest;
        // The client's request is rebuilt from the event, so changes the listeners made are what
        // the server gets.
        if(forwarded && !push) {
          headers = requestFields();
        }
      } else if(reset || !forwarded && !bufferRequest) {
        return;
      } else if(fromClient ? bufferRequest : bufferResponse) {
        trailers = headers;
      } else if(!fromClient && !responseStarted && headers.getResponseStatus() / 100 != 1) {
        responseStarted = true;
        // a server may answer before the request has ended
        requestSent();
        event.setResponseBeginTime(new Date(receiveTime(headers)));
        event.setResponseHeader(headers);
        event.setResponseHeaderSize((int) headers.getRawSize());
        handler.server.fireReceivedResponseHeader(event);
        // A response that ends with its headers has no body to gather.
        bufferResponse = !endStream && event.isBufferResponseBody();
      }
      gathered = fromClient ? bufferRequest : bufferResponse;
    }
    if(refused) {
      // A refused push is reset at the server, a refused request at the client.
      reset(push ? handler.remoteEndPoint : handler.clientEndPoint, REFUSED_STREAM);
    } else if(gathered) {
      if(endStream) {
        gathered(fromClient);
      }
    } else if(push) {
      // The promise goes to the client on the associated stream and names this stream's id.
      handler.clientEndPoint.sendHeaders(Frame.Type.PUSH_PROMISE, associated().streamId, streamId, headers, false);
      requestEnded();
    } else {
      sendHeaders(fromClient ? handler.remoteEndPoint : handler.clientEndPoint, headers, endStream);
      if(endStream) {
        ended(fromClient);
      }
    }
  }

  public void onData(Frame frame) throws IOException {
    boolean fromClient = handler.fromClient();
    byte[] bytes = frame.getBytes();
    // The payload starts after the 9-byte frame header.
    int offset = 9;
    int length = frame.getPayloadLength();
    if(frame.hasFlag((byte) 0x08)) {
      // padded: the pad length comes first and the padding last
      offset++;
      // Payload 100 with pad length 10 leaves 89 bytes of data, starting at offset 10.
      length -= 1 + (bytes[9] & 0xff);
    }
    boolean gathered;
    synchronized (this) {
      if(!forwarded && !bufferRequest) {
        return;
      }
      // After done the buffers are null, so nothing more is recorded.
      if(event != null && !done && length > 0) {
        (fromClient ? requestBody : responseBody).write(bytes, offset, length);
      }
      gathered = fromClient ? bufferRequest : bufferResponse;
    }
    if(gathered) {
      // the proxy takes the body, so it gives the sender back the window that the body took
      Http2ProxyHandler.Http2EndPoint sender = fromClient ? handler.clientEndPoint : handler.remoteEndPoint;
      // Flow control counts the whole payload, padding included, so the stream window and then the
      // connection window are given back by that much.
      sender.sendWindowUpdate(idFor(sender), frame.getPayloadLength());
      sender.sendWindowUpdate(frame.getPayloadLength());
      if(frame.hasFlag((byte) 0x01)) {
        gathered(fromClient);
      }
      return;
    }
    Http2ProxyHandler.Http2EndPoint to = fromClient ? handler.remoteEndPoint : handler.clientEndPoint;
    // The ids differ on the two sides, so the id at byte 5 of the frame header is rewritten in
    // place.
    Frame.writeStreamId(frame.getBytes(), 5, idFor(to));
    to.send(frame);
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
      // A stream never forwarded is unknown to the other side, so no reset goes there.
      if(!forwarded || resetForwarded) {
        return;
      }
      resetForwarded = true;
    }
    reset(role == Http2ProxyHandler.Role.CLIENT ? handler.remoteEndPoint : handler.clientEndPoint, errorCode);
  }

  public void onWindowUpdate(int increment) throws IOException {
    boolean fromClient = handler.fromClient();
    Http2ProxyHandler.Http2EndPoint sender = fromClient ? handler.clientEndPoint : handler.remoteEndPoint;
    // Index 1 is the client's credit and 0 the server's, as in the side given to send; waiters on
    // the sender are woken.
    synchronized (sender) {
      credit[fromClient ? 1 : 0] += increment;
      sender.notifyAll();
    }
    synchronized (this) {
      // the proxy gives the window of a gathered body back itself
      if(!forwarded || (fromClient ? bufferResponse : bufferRequest)) {
        return;
      }
    }
    Http2ProxyHandler.Http2EndPoint to = fromClient ? handler.remoteEndPoint : handler.clientEndPoint;
    to.sendWindowUpdate(idFor(to), increment);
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
    // The CONNECT's host wins; :authority is used only when the CONNECT gave none.
    if(event.getHost() == null && authority != null) {
      URI uri = URI.create("https://" + authority);
      event.setHost(uri.getHost());
      // A port equal to the default, or none, is kept as -1; "host:8443" keeps 8443.
      event.setPort(uri.getPort() != event.getDefaultPort() ? uri.getPort() : -1);
    }
    event.setMethod(headers.getField(":method"));
    String path = headers.getField(":path");
    // A request with no :path is recorded as "/".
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
    // The listeners are told in HTTP/1 order: started, address, URL, then the access check.
    handler.server.fireRequestStarted(event);
    event.setRequestHeader(headers);
    event.setRequestHeaderSize((int) headers.getRawSize());
    handler.server.fireReceivedRequestAddress(event);
    handler.server.fireReceivedRequestURL(event);
    try {
      handler.server.checkAccess(event);
    } catch (ProxyDenyException ex) {
      reset = true;
      done = true;
      event.setException(ex);
      event.setTransactionEndIfUnset(new Date());
      handler.server.fireRequestFailedAndDiscarded(event);
      return false;
    }
    handler.remote.useFor(event);
    event.setRequestBeginTime(new Date());
    return true;
  }

  /**
   * Whether the event of the stream that the server promised this one on asks for no push.
   */
  private boolean pushDisabled() {
    Http2Stream associated = associated();
    return associated != null && associated.event != null && associated.event.getAttribute("Http2ProxyHandler.disablePushPromise") != null;
  }

  /**
   * The stream that the server promised this one on; asked on the server's side.
   */
  private Http2Stream associated() {
    // Looked up even if closed, as the associated stream may have ended before its push arrives.
    return (Http2Stream) handler.streamRegistry.getClosedStream(associatedStreamId);
  }

  /**
   * The id of the stream on the side.
   */
  private int idFor(Http2ProxyHandler.Http2EndPoint side) {
    return side == handler.remoteEndPoint ? remoteStreamId : streamId;
  }

  /**
   * Sends a header block to the side; the client's first opens the stream at the server, with
   * the next id there.
   */
  private void sendHeaders(Http2ProxyHandler.Http2EndPoint to, Http2Fields fields, boolean endStream) throws IOException {
    // Locked on the output so that a newly opened id and the HEADERS that use it go out before any
    // later stream's. HTTP/2 requires new ids in increasing order.
    synchronized (to.getOutputStream()) {
      if(remoteStreamId == 0 && to == handler.remoteEndPoint) {
        remoteStreamId = handler.streamRegistry.openRemoteStream(this);
      }
      to.sendHeaders(Frame.Type.HEADERS, idFor(to), 0, fields, endStream);
    }
  }

  /**
   * The request header as the event holds it after the listeners.
   */
  private Http2Fields requestFields() {
    Http2Fields fields = (Http2Fields) event.getRequestHeader();
    // The port goes as -1 when it is the default.
    fields.setRequestFields(event.getMethod(), event.getProtocol(), event.getHost(), event.getPort() != event.getDefaultPort() ? event.getPort() : -1, event.getFile(), null, false);
    return fields;
  }

  /**
   * A body that the listeners asked for whole has come: they are told of it, and it is sent on,
   * from a thread of the stream's own.
   */
  private void gathered(boolean fromClient) {
    // Daemon, so it keeps no JVM alive; a failure is only logged.
    Thread thread = new Thread(() -> {
      try {
        if(fromClient) {
          sendRequest();
        } else {
          sendResponse();
        }
      } catch (IOException | InterruptedException ex) {
        logger.debug("Failed to send a gathered body on stream " + streamId + " of " + handler.connectEvent, ex);
      }
    }, "HTTP/2 stream " + streamId + " " + handler.connectEvent);
    thread.setDaemon(true);
    thread.start();
  }

  private void sendRequest() throws IOException, InterruptedException {
    byte[] received;
    synchronized (this) {
      if(done) {
        return;
      }
      // Set before the listeners run, so a response header arriving meanwhile doesn't tell them of
      // the request again.
      requestSent = true;
      received = requestBody.toByteArray();
    }
    byte[] body;
    try {
      body = HttpExchange.receivedRequest(handler.server, event, (HttpFields) event.getRequestHeader(), received);
    } catch (com.xk72.throttle.ProxyAbortIOException ex) {
      // the server is told nothing of an aborted request
      synchronized (this) {
        reset = true;
        if(!done) {
          fail(ex);
        }
      }
      // Only the client is reset, as the server never saw the stream.
      reset(handler.clientEndPoint, CANCEL);
      return;
    }
    Http2Fields fields;
    synchronized (this) {
      // the client may have reset the stream meanwhile
      if(done) {
        return;
      }
      fields = requestFields();
    }
    send(handler.remoteEndPoint, 0, fields, body);
    synchronized (this) {
      event.setRequestCompleteTime(new Date());
      // The event's request body is left as HttpExchange left it, not recorded from the gathered
      // buffer.
      requestEnded = true;
    }
  }

  private void sendResponse() throws IOException, InterruptedException {
    byte[] received;
    synchronized (this) {
      if(done) {
        return;
      }
      received = responseBody.toByteArray();
    }
    HttpFields response = (HttpFields) event.getResponseHeader();
    byte[] body = HttpExchange.receivedResponse(handler.server, event, response, received);
    send(handler.clientEndPoint, 1, (Http2Fields) response, body);
    synchronized (this) {
      if(!done) {
        // The buffer takes the body as sent, so the event records what the client got.
        responseBody.reset();
        responseBody.write(body);
        responseEnded();
      }
    }
  }

  /**
   * Sends a gathered message to the side: its header block, its body as the side's windows allow,
   * and its trailers.
   */
  private void send(Http2ProxyHandler.Http2EndPoint to, int side, Http2Fields fields, byte[] body) throws IOException, InterruptedException {
    Http2Fields last;
    synchronized (this) {
      last = trailers;
      trailers = null;
    }
    // HEADERS ends the stream only if there is neither body nor trailers.
    sendHeaders(to, fields, body.length == 0 && last == null);
    synchronized (this) {
      // Set once the other side knows the stream, so its window updates and resets are passed on
      // from then.
      forwarded = true;
    }
    // The data ends the stream only when no trailers follow.
    to.sendData(idFor(to), credit, side, body, last == null);
    if(last != null) {
      sendHeaders(to, last, true);
    }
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
      handler.server.fireReceivedRequest(event);
    }
  }

  private synchronized void responseEnded() {
    responseEnded = true;
    // Completes only after a final response header; the buffers are dropped, and later frames
    // check done first.
    if(event != null && !done && responseStarted) {
      done = true;
      event.setResponseBody(responseBody.size() > 0 ? responseBody.toByteArray() : null);
      event.setResponseSize(responseBody.size());
      event.setEndTime(new Date());
      event.setStatus(ProxyEventStatus.COMPLETE);
      // A gathered response has already been handed to HttpExchange.receivedResponse.
      if(!bufferResponse) {
        handler.server.fireReceivedResponse(event);
      }
      handler.server.fireRequestComplete(event);
      requestBody = null;
      responseBody = null;
    }
  }

  private void fail(IOException ex) {
    // Set first, so frames after the failure record nothing.
    done = true;
    event.setException(ex);
    event.setTransactionEndIfUnset(new Date());
    handler.server.fireRequestFailed(event);
    requestBody = null;
    responseBody = null;
  }

  private void reset(Http2ProxyHandler.Http2EndPoint to, int errorCode) throws IOException {
    byte[] payload = new byte[4];
    Frame.writeInt(payload, 0, errorCode);
    to.send(new Frame(Frame.Type.RST_STREAM, (byte) 0, idFor(to), payload, 0, 4));
  }

  private static long receiveTime(Http2Fields headers) {
    // A receive time of 0 means unknown, so the current time is used.
    return headers.getReceiveTime() > 0 ? headers.getReceiveTime() : System.currentTimeMillis();
  }
}
