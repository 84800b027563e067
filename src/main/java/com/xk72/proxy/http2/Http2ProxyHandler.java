package com.xk72.proxy.http2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.twitter.hpack.Decoder;
import com.twitter.hpack.Encoder;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.timing.TimedStream;

/**
 * Relays an HTTP/2 connection that the client agreed by ALPN in a CONNECT tunnel. A
 * {@link FrameHandler} reads each side and passes its frames to the other. DATA, SETTINGS and
 * WINDOW_UPDATE frames pass as they are but for the ids that the server knows the client's streams
 * by, so flow control stays between client and server but for bodies gathered for the listeners;
 * header blocks are decoded from one side and encoded again for the other, each side with its own
 * HPACK tables. Each stream is recorded as a transaction.
 */
public class Http2ProxyHandler {

  private static final Logger logger = LoggerFactory.getLogger("com.xk72.proxy.http2.Http2ProxyHandler");

  /**
   * The client must send these 24 bytes first. The proxy checks them and starts the server side
   * with the same bytes.
   */
  private static final byte[] PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

  // the largest HPACK table the proxy encodes with; every peer allows this much until it says otherwise
  private static final int HEADER_TABLE_SIZE = 4096;

  /**
   * This caps a decoded header list at 16 MiB.
   */
  private static final int MAX_HEADER_LIST_SIZE = 1 << 24;

  // ended streams are kept for the frames that may still cross on the wire, up to this many streams
  private static final int MAX_KEPT_STREAMS = 100;

  public enum Role {
    CLIENT, SERVER
  }

  final com.xk72.proxy.core.ProxyServer server;
  final ProxyEvent connectEvent;
  final Connection connection;
  private final com.xk72.proxy.ClientConnection client;
  final ConnectRemoteConnection remote;
  final StreamRegistry streamRegistry = new StreamRegistry();
  final State state = new State();
  Http2EndPoint clientEndPoint;
  Http2EndPoint remoteEndPoint;
  private Thread clientReader;
  private boolean firstStream = true;

  public Http2ProxyHandler(com.xk72.proxy.core.ProxyServer server, HttpProxyHandler handler, ProxyEvent event, Connection connection,
      com.xk72.proxy.ClientConnection client, ConnectRemoteConnection remote) {
    this.server = server;
    this.connectEvent = event;
    this.connection = connection;
    this.client = client;
    this.remote = remote;
  }

  /**
   * Relays the connection until a side of it ends.
   */
  public void relayConnection() {
    // each stream is recorded as a transaction of its own, so the CONNECT is not
    server.fireRequestDiscarded(connectEvent);
    try {
      // At end of stream readNBytes returns fewer bytes, so a short preface fails the comparison.
      byte[] preface = client.getInput().readNBytes(PREFACE.length);
      if(!Arrays.equals(preface, PREFACE)) {
        logger.info("Client didn't start HTTP/2 with the connection preface: " + connectEvent);
        return;
      }
      remote.getOutput().write(PREFACE);
    } catch (IOException ex) {
      logger.debug("Failed to start HTTP/2 to " + connectEvent, ex);
      return;
    }

    clientEndPoint = new Http2EndPoint(Role.CLIENT, client.getInput(), client.getOutput());
    remoteEndPoint = new Http2EndPoint(Role.SERVER, remote.getInput(), remote.getOutput());
    // Each direction has its own reader thread, and the flag marks the client's.
    Thread fromClient = new Thread(new FrameHandler(true, clientEndPoint, remoteEndPoint, new HandlerStreamTable(this), new ThrottledFrameReader(this)), "HTTP/2 client " + connectEvent);
    Thread fromRemote = new Thread(new FrameHandler(false, remoteEndPoint, clientEndPoint, new HandlerStreamTable(this), new ThrottledFrameReader(this)), "HTTP/2 server " + connectEvent);
    // This is set before start, so fromClient() already holds in the client reader's first frame.
    clientReader = fromClient;
    fromClient.setDaemon(true);
    fromRemote.setDaemon(true);
    fromClient.start();
    fromRemote.start();

    try {
      synchronized (state) {
        // The wait ends when either side ends, woken by State.ended.
        while(!state.isClosing(false)) {
          state.wait();
        }
      }
    } catch (InterruptedException ex) {
      // The interrupt is kept, and both sides are still closed below.
      Thread.currentThread().interrupt();
    }
    // once a side has gone nothing more can pass, so the other is closed too, which ends its reader
    try {
      client.disconnect();
    } catch (IOException ex) {
    }
    try {
      remote.disconnect();
    } catch (IOException ex) {
    }
    try {
      // Both readers finish before streams are told, so no frame reaches a stream after
      // connectionClosed.
      fromClient.join();
      fromRemote.join();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    for(Http2Stream stream : streamRegistry.getStreams()) {
      stream.connectionClosed();
    }
  }

  /**
   * A stream that the server promised on another.
   */
  Http2Stream createPushStream(int streamId, int promisedStreamId) {
    return new Http2Stream(this, promisedStreamId, streamId);
  }

  /**
   * Whether the frame being handled came from the client.
   */
  boolean fromClient() {
    // This is true only on the client's reader thread. From any other thread it is false.
    return Thread.currentThread() == clientReader;
  }

  /**
   * True for the first stream only, which carries the CONNECT's timings.
   */
  synchronized boolean takeFirstStream() {
    // The lock makes exactly one caller get true.
    boolean first = firstStream;
    firstStream = false;
    return first;
  }

  /**
   * One side of the connection: the frames read from it, and what is sent to it.
   */
  public final class Http2EndPoint {

    private final Role role;
    final ProxyInputStream inputStream;
    private final ProxyOutputStream outputStream;
    final HeaderDecoder headerDecoder = new HeaderDecoder();
    private final Encoder headerEncoder = new Encoder(HEADER_TABLE_SIZE);
    // a table size that the side asked for and hasn't been told of yet; -1 if none
    private int headerTableSize = -1;
    /**
     * The HTTP/2 defaults for frame size and initial window hold until the side's SETTINGS change
     * them.
     */
    private int maxFrameSize = 16384;
    private volatile int initialWindowSize = 65535;
    // what the side's connection window lets be sent to it
    private long window = 65535;
    // DATA that the proxy sent of its own: the side's WINDOW_UPDATEs for it are not passed on
    private long owed;
    /**
     * These are set by one reader thread and read by the other.
     */
    private volatile int goAwayReceived = -1;
    private volatile int goAwaySent = -1;
    private volatile boolean ended;
    // the side has been sent the other's SETTINGS, which must come first
    private boolean settled;

    Http2EndPoint(Role role, InputStream in, OutputStream out) {
      this.role = role;
      this.inputStream = new ProxyInputStream(new TimedStream(in));
      this.outputStream = new ProxyOutputStream(out);
    }

    public ProxyOutputStream getOutputStream() {
      return outputStream;
    }

    public Role getRole() {
      return role;
    }

    /**
     * The error code of the GOAWAY that the side sent; -1 if it sent none.
     */
    public int getGoAwayReceived() {
      return goAwayReceived;
    }

    public void setGoAwayReceived(int errorCode) {
      goAwayReceived = errorCode;
    }

    /**
     * The error code of the GOAWAY sent to the side; -1 if none was.
     */
    public int getGoAwaySent() {
      return goAwaySent;
    }

    public void setGoAwaySent(int errorCode) {
      goAwaySent = errorCode;
    }

    /**
     * Settings sent to this side: they bound what it sends, so what is decoded from it.
     */
    public void applyOutgoingSettings(Frame frame) {
      byte[] bytes = frame.getBytes();
      // Settings start after the 9-byte frame header. Each entry is 6 bytes, a 2-byte id then a
      // 4-byte value, and a trailing partial entry is ignored.
      for(int x = 9;x + 6 <= bytes.length;x += 6) {
        // Id 1 is the header table size. Having sent it to the side, the proxy must decode that
        // side's blocks with it.
        if(((bytes[x] & 0xFF) << 8) + (bytes[x + 1] & 0xFF) == 1) {
          headerDecoder.setMaxHeaderTableSize(Frame.readInt(bytes, x + 2));
        }
      }
    }

    /**
     * Settings that this side sent: they bound what is sent to it.
     */
    public void applyIncomingSettings(Frame frame) {
      byte[] bytes = frame.getBytes();
      // This lock is the one sendHeaders holds, so a block is never encoded against half-applied
      // settings.
      synchronized (outputStream) {
        for(int x = 9;x + 6 <= bytes.length;x += 6) {
          int setting = ((bytes[x] & 0xFF) << 8) + (bytes[x + 1] & 0xFF);
          int value = Frame.readInt(bytes, x + 2);
          if(setting == 1) {
            // The proxy never encodes with more than 4096, even if the side allows more. The
            // change is announced at the start of the next header block.
            headerTableSize = Math.min(value, HEADER_TABLE_SIZE);
          } else if(setting == 5) {
            // Id 5 is the maximum frame size, and id 4 is the initial stream window.
            maxFrameSize = value;
          } else if(setting == 4) {
            initialWindowSize = value;
          }
        }
      }
    }

    public void send(Frame frame) throws IOException {
      // SETTINGS and GOAWAY go out at once. Other frames wait until the SETTINGS has been written.
      boolean settings = frame.getType() == Frame.Type.SETTINGS;
      synchronized (this) {
        // what the proxy sends of its own, such as a WINDOW_UPDATE for a gathered body, waits
        while(!settled && !settings && frame.getType() != Frame.Type.GOAWAY && !state.isClosing(false)) {
          try {
            // This wait is timed because the closing state is signalled on the state object, not
            // on this side.
            wait(100);
          } catch (InterruptedException ex) {
            throw new InterruptedIOException();
          }
        }
        if(frame.getType() == Frame.Type.DATA) {
          // Every DATA frame debits the side's connection window, whether forwarded or the proxy's
          // own.
          window -= frame.getPayloadLength();
        }
      }
      // a side that has gone can be sent nothing more
      if(!ended) {
        // The write happens outside this side's lock, so a slow write doesn't hold up window
        // updates.
        Frame.write(this, frame);
      }
      if(settings) {
        synchronized (this) {
          // This is set only after the write, so frames held back follow the SETTINGS on the wire.
          settled = true;
          notifyAll();
        }
      }
    }

    /**
     * Sends a body that the proxy gathered, in DATA frames as the side's connection window and the
     * stream's allow; credit[side] holds the stream's WINDOW_UPDATEs from the side, less what was
     * sent, under this side's lock.
     */
    void sendData(int streamId, long[] credit, int side, byte[] body, boolean endStream) throws IOException, InterruptedException {
      for(int offset = 0, length;offset < body.length;offset += length) {
        synchronized (this) {
          // Both the connection window and the stream window (initial size plus credit) must be
          // above zero. consumeWindowUpdate or shutdown wakes the wait.
          while(!ended && (window <= 0 || initialWindowSize + credit[side] <= 0)) {
            wait();
          }
          if(ended) {
            throw new IOException("The " + this + " has gone");
          }
          // For example, with a 50000-byte body, a 16384 frame size, a window of 20000 and a
          // stream window of 65535, the first frame is 16384. The second is 3616, limited by what
          // remains of the window.
          length = (int) Math.min(Math.min(body.length - offset, maxFrameSize), Math.min(window, initialWindowSize + credit[side]));
          credit[side] -= length;
          // Owed bytes are what the side's later WINDOW_UPDATEs will pay back. Those are kept, not
          // passed on.
          owed += length;
        }
        // END_STREAM (0x01) goes only on the frame that ends the body.
        send(new Frame(Frame.Type.DATA, (byte) (endStream && offset + length == body.length ? 0x01 : 0), streamId, body, offset, length));
      }
    }

    /**
     * Encodes the fields for this side and sends them as a HEADERS or PUSH_PROMISE frame and the
     * CONTINUATION frames that the side's frame size needs, with no other frame between them.
     */
    void sendHeaders(Frame.Type type, int streamId, int promisedStreamId, Http2Fields fields, boolean endStream) throws IOException {
      // Holding this lock keeps the HPACK encoder state in step with the order of the blocks sent.
      synchronized (outputStream) {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        if(type == Frame.Type.PUSH_PROMISE) {
          // The promised stream id comes before the header block fragment in the payload.
          byte[] promised = new byte[4];
          Frame.writeStreamId(promised, 0, promisedStreamId);
          block.write(promised);
        }
        // A pending table-size change must start the block, as HPACK requires, and it is sent only
        // once.
        if(headerTableSize >= 0) {
          headerEncoder.setMaxHeaderTableSize(block, headerTableSize);
          headerTableSize = -1;
        }
        // pseudo-header fields first, and names in lower case, whatever the listeners did to them
        for(int pass = 0;pass < 2;pass++) {
          for(int i = 0;i < fields.getFieldCount();i++) {
            String name = fields.getFieldName(i);
            if(name.startsWith(":") == (pass == 0)) {
              headerEncoder.encodeHeader(block, name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.ISO_8859_1), fields.getFieldValue(i).getBytes(StandardCharsets.ISO_8859_1), false);
            }
          }
        }
        byte[] bytes = block.toByteArray();
        int offset = 0;
        // The loop runs at least once, so an empty block still sends one frame with END_HEADERS.
        do {
          int length = Math.min(bytes.length - offset, maxFrameSize);
          // END_HEADERS (0x04) goes on the last frame, and END_STREAM only on the first. For
          // example, a 40000-byte block with a 16384 frame size goes out as 16384, 16384 and 7232
          // bytes, the last flagged 0x04.
          byte flags = (byte) ((offset + length == bytes.length ? 0x04 : 0) | (offset == 0 && endStream ? 0x01 : 0));
          send(new Frame(offset == 0 ? type : Frame.Type.CONTINUATION, flags, streamId, bytes, offset, length));
          offset += length;
        } while(offset < bytes.length);
      }
    }

    /**
     * Takes a connection WINDOW_UPDATE that the side sent, and gives how much of it passes on to
     * the other side: all of it, as DATA passes unchanged, but what pays for DATA that the proxy
     * sent of its own.
     */
    public synchronized int consumeWindowUpdate(int increment) {
      // The whole increment opens the window, and the wait in sendData is woken.
      window += increment;
      notifyAll();
      // For example, with 1000 owed and an increment of 4000, 3000 passes on and nothing stays
      // owed.
      int kept = (int) Math.min(owed, increment);
      owed -= kept;
      return increment - kept;
    }

    /**
     * Sends a connection WINDOW_UPDATE, unless there is nothing to send.
     */
    public void sendWindowUpdate(int increment) throws IOException {
      sendWindowUpdate(0, increment);
    }

    /**
     * Sends a WINDOW_UPDATE for the stream, or with 0 the connection, unless there is nothing to
     * send.
     */
    void sendWindowUpdate(int streamId, int increment) throws IOException {
      // A zero increment is a protocol error in HTTP/2, so none is sent.
      if(increment > 0) {
        byte[] payload = new byte[4];
        Frame.writeInt(payload, 0, increment);
        send(new Frame(Frame.Type.WINDOW_UPDATE, (byte) 0, streamId, payload, 0, 4));
      }
    }

    /**
     * The side has stopped sending frames.
     */
    public synchronized void shutdown() {
      // Waiters in sendData wake and throw, because the side is gone.
      ended = true;
      notifyAll();
      // This wakes relayConnection, which then closes both sides.
      state.ended(role);
    }

    @Override
    public String toString() {
      return (role == Role.CLIENT ? "client " : "server ") + connectEvent.getHost();
    }
  }

  /**
   * Decodes the header blocks that one side sends, which may span CONTINUATION frames.
   */
  static final class HeaderDecoder {

    private final Decoder decoder = new Decoder(MAX_HEADER_LIST_SIZE, HEADER_TABLE_SIZE);
    private final ByteArrayOutputStream block = new ByteArrayOutputStream();
    private boolean pushPromise;
    private int promisedStreamId;
    private boolean endStream;

    /**
     * Takes a HEADERS, PUSH_PROMISE or CONTINUATION frame, and gives the fields once the block is
     * whole; null until then.
     */
    synchronized Http2Fields decode(Frame frame) throws IOException {
      byte[] bytes = frame.getBytes();
      int start = 9;
      int end = bytes.length;
      // HEADERS and PUSH_PROMISE start a new block, and CONTINUATION appends to it.
      if(frame.getType() != Frame.Type.CONTINUATION) {
        block.reset();
        pushPromise = frame.getType() == Frame.Type.PUSH_PROMISE;
        // On PUSH_PROMISE, bit 0x01 is not END_STREAM, so it is ignored.
        endStream = !pushPromise && frame.hasFlag((byte) 0x01);
        if(frame.hasFlag((byte) 0x08)) {
          // padded: the pad length comes first and the padding last
          end -= bytes[start++] & 0xff;
        }
        if(pushPromise) {
          // The promised id follows the pad length, when there is one.
          promisedStreamId = Frame.readStreamId(bytes, start);
          start += 4;
        } else if(frame.hasFlag((byte) 0x20)) {
          // priority: stream dependency and weight
          start += 5;
        }
      }
      block.write(bytes, start, end - start);
      // Fragments gather until END_HEADERS (0x04).
      if(!frame.hasFlag((byte) 0x04)) {
        return null;
      }
      Http2Fields fields = new Http2Fields();
      decoder.decode(new ByteArrayInputStream(block.toByteArray()), (name, value, sensitive) -> fields.addField(new String(name, StandardCharsets.ISO_8859_1), new String(value, StandardCharsets.ISO_8859_1)));
      decoder.endHeaderBlock();
      // The raw size is the encoded block alone, without padding, priority or promised id.
      fields.setRawSize(block.size());
      return fields;
    }

    synchronized void setMaxHeaderTableSize(int size) {
      decoder.setMaxHeaderTableSize(size);
    }

    boolean isPushPromise() {
      return pushPromise;
    }

    int getPromisedStreamId() {
      return promisedStreamId;
    }

    boolean isEndStream() {
      return endStream;
    }
  }

  /**
   * The streams of the connection by id. The server knows the client's streams by ids of its own,
   * given in the order that they reach it, as a stream held back may reach it after later ones.
   */
  final class StreamRegistry {

    /**
     * Insertion order keeps streams oldest first, so pruning drops the oldest closed ones.
     */
    private final Map<Integer, Http2Stream> streams = new LinkedHashMap<>();
    // by the ids that the server knows them by; pushed streams have the same id on both sides
    private final Map<Integer, Http2Stream> remoteStreams = new HashMap<>();
    private int lastStreamId;
    private int nextRemoteStreamId = 1;

    synchronized int getLastStreamId() {
      return lastStreamId;
    }

    /**
     * The stream unless both sides have ended it. A new id from the client opens a stream.
     */
    synchronized StreamHandler getStream(int streamId) {
      // The client's frames carry its own ids, and the server's carry the ids it was given.
      Http2Stream stream = (fromClient() ? streams : remoteStreams).get(streamId);
      // Only the client opens streams, with odd ids above any seen. A lower unknown id is a stream
      // already dropped, and it gives null.
      if(stream == null && streamId > lastStreamId && (streamId & 1) == 1 && fromClient()) {
        stream = new Http2Stream(Http2ProxyHandler.this, streamId, 0);
        addStream(stream);
      }
      // Ended streams give null here; getClosedStream still finds them.
      return stream != null && !stream.isEnded() ? stream : null;
    }

    synchronized StreamHandler getClosedStream(int streamId) {
      return (fromClient() ? streams : remoteStreams).get(streamId);
    }

    synchronized void addStream(Http2Stream stream) {
      streams.put(stream.getStreamId(), stream);
      if(stream.getRemoteStreamId() != 0) {
        remoteStreams.put(stream.getRemoteStreamId(), stream);
      }
      lastStreamId = Math.max(lastStreamId, stream.getStreamId());
      // Only closed streams are pruned, and only while more than 100 are kept. Open streams are
      // never dropped, so the map can hold more.
      for(Iterator<Http2Stream> it = streams.values().iterator();streams.size() > MAX_KEPT_STREAMS && it.hasNext();) {
        Http2Stream kept = it.next();
        if(kept.isClosed()) {
          it.remove();
          remoteStreams.remove(kept.getRemoteStreamId());
        }
      }
    }

    /**
     * The id that the server is to know the client's stream by, next after those it knows.
     */
    synchronized int openRemoteStream(Http2Stream stream) {
      // Ids go 1, 3, 5 in the order given, so they rise as the server requires even when streams
      // are held back.
      int id = nextRemoteStreamId;
      nextRemoteStreamId += 2;
      remoteStreams.put(id, stream);
      return id;
    }

    synchronized int getActiveStreamCount() {
      int count = 0;
      for(Http2Stream stream : streams.values()) {
        if(!stream.isClosed()) {
          count++;
        }
      }
      return count;
    }

    synchronized List<Http2Stream> getStreams() {
      return new ArrayList<>(streams.values());
    }
  }

  /**
   * Whether the sides of the connection have ended.
   */
  static final class State {

    private boolean clientEnded;
    private boolean remoteEnded;

    synchronized void ended(Role role) {
      if(role == Role.CLIENT) {
        clientEnded = true;
      } else {
        remoteEnded = true;
      }
      notifyAll();
    }

    /**
     * Whether a side has ended; with both, whether both have.
     */
    synchronized boolean isClosing(boolean both) {
      // relayConnection passes false, so the end of either side ends the relay.
      return both ? clientEnded && remoteEnded : clientEnded || remoteEnded;
    }
  }
}
