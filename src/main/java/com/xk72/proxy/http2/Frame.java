/*
 * Holds one HTTP/2 frame as its full wire bytes: the 9-byte header and then the payload. Type,
 * flags and stream id are decoded once, at construction. Frames either come from read, which pulls
 * one frame off a stream and stamps its receive time, or are built locally from a payload, and
 * write sends a frame's bytes to an endpoint. The static helpers read and write big-endian
 * integers and 31-bit stream ids at an offset, and FrameHandler uses them to pick out and patch
 * payload fields.
 */
package com.xk72.proxy.http2;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;

import javax.net.ssl.SSLException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.timing.TimedStream;

public final class Frame {

  private static final Logger logger = LoggerFactory.getLogger("com.xk72.proxy.http2.Frame");

  private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

  private final Type type;
  private final byte flags;
  private final int streamId;
  private final byte[] bytes;
  private final long receiveTime;

  @SneakyThrows
  public static void write(Http2ProxyHandler.Http2EndPoint dest, Frame frame) {
    ProxyOutputStream out = dest.getOutputStream();
    // Locking the endpoint's output stream covers both the write and the flush, so frames sent by
    // different threads can't interleave their bytes; @SneakyThrows lets the IOException rethrown
    // below escape without a throws clause.
    synchronized (out) {
      if(logger.isDebugEnabled()) {
        String debugString = "Sending " + dest + " frame: " + frame.type + " " + frame.streamId;
        if(frame.type == Type.GOAWAY) {
          debugString += " lastStreamId: " + readStreamId(frame.bytes, 9);
          debugString += " error code 0x" + Integer.toHexString(readInt(frame.bytes, 13));
        }
        if(frame.type == Type.DATA) {
          debugString += " size: " + (frame.getPayloadLength());
        }
        if((frame.type == Type.DATA || frame.type == Type.HEADERS) && frame.hasFlag((byte) 1)) {
          debugString += " END";
        }
        logger.debug(debugString);
      }
      try {
        out.write(frame.bytes);
        out.flush();
      } catch (IOException ex) {
        // write failures are ignored once the destination has sent a GOAWAY
        if(dest.getGoAwayReceived() < 0) {
          throw ex;
        }
      }
    }
  }

  @SneakyThrows
  public static Frame read(ProxyInputStream in, byte[] buffer) {
    TimedStream timeTracked = TimedStream.forStream(in);
    if(timeTracked != null) {
      timeTracked.resetReceiveTime();
    }

    byte[] bytes = buffer;
    try {
      // The caller's buffer must hold at least 9 bytes and receives only the header. Socket
      // closures and a closed stream become EOFException, which FrameHandler treats as a normal
      // end.
      in.readFully(bytes, 0, 9);
    } catch(SSLException ex) {
      if(ex.getCause() instanceof SocketException) {
        throw new EOFException();
      }
      throw ex;
    } catch (SocketException ex) {
      throw new EOFException();
    } catch (IOException ex) {
      if("Stream closed".equals(ex.getMessage())) {
        throw new EOFException();
      }
      throw ex;
    }
    // The 24-bit payload length is big-endian in the first three bytes, so 00 40 00 gives 16384.
    // The frame gets its own array of length plus 9, so the buffer can be reused for the next
    // read.
    int length = ((bytes[0] & 0xff) << 16) + ((bytes[1] & 0xff) << 8) + (bytes[2] & 0xff);
    bytes = new byte[length + 9];
    System.arraycopy(buffer, 0, bytes, 0, 9);
    in.readFully(bytes, 9, length);
    long receiveTime;
    // Uses the time the timed stream recorded after the reset above, and falls back to the current
    // clock when none was recorded.
    if(timeTracked != null && timeTracked.getReceiveTime() >= 0L) {
      receiveTime = timeTracked.getReceiveTime();
    } else {
      receiveTime = System.currentTimeMillis();
    }
    return new Frame(bytes, receiveTime);
  }

  public static int readInt(byte[] bytes, int start) {
    return ((bytes[start] << 24) + ((bytes[start + 1] & 0xff) << 16) + ((bytes[start + 2] & 0xff) << 8) + (bytes[start + 3] & 0xff));
  }

  /**
   * Masks off the reserved top bit, so bytes 80 00 00 05 read as stream 5; FrameHandler uses the
   * same mask for the 31-bit window increment.
   */
  public static int readStreamId(byte[] bytes, int start) {
    return ((bytes[start] & 0x7f) << 24) + ((bytes[start + 1] & 0xff) << 16) + ((bytes[start + 2] & 0xff) << 8) + (bytes[start + 3] & 0xff);
  }

  public static void writeShort(byte[] bytes, int start, short value) {
    bytes[start] = (byte) (value >>> 8);
    bytes[start + 1] = (byte) (value);
  }

  public static void writeInt(byte[] bytes, int start, int value) {
    bytes[start] = (byte) (value >>> 24);
    bytes[start + 1] = (byte) (value >>> 16);
    bytes[start + 2] = (byte) (value >>> 8);
    bytes[start + 3] = (byte) (value);
  }

  public static void writeStreamId(byte[] bytes, int start, int value) {
    if(value < 0) {
      throw new IllegalArgumentException("Can't have a negative stream id.");
    }
    bytes[start] = (byte) ((value >>> 24) & 0x7f);
    bytes[start + 1] = (byte) (value >>> 16);
    bytes[start + 2] = (byte) (value >>> 8);
    bytes[start + 3] = (byte) (value);
  }

  public Frame(Type type, byte flags, int streamId, byte[] payload, int offset, int length) {
    // Frames built locally have no receive time, which -1 marks.
    this.receiveTime = -1L;
    this.type = type;
    this.flags = flags;
    this.streamId = streamId;
    // 9 byte header: 24 bit length, type, flags, 31 bit stream id
    bytes = new byte[length + 9];
    bytes[0] = (byte) (length >>> 16);
    bytes[1] = (byte) (length >>> 8);
    bytes[2] = (byte) (length);
    bytes[3] = type.getType();
    bytes[4] = flags;
    writeStreamId(bytes, 5, streamId);
    System.arraycopy(payload, offset, bytes, 9, length);
  }

  /**
   * The array becomes the frame's bytes without a copy, so later edits to it change the frame; the
   * receive time is -1.
   */
  public Frame(byte[] bytes) {
    this(bytes, -1L);
  }

  private Frame(byte[] bytes, long receiveTime) {
    this.receiveTime = receiveTime;
    // Codes 0 to 9 map to the enum by ordinal and any higher code, such as 0x0A, becomes UNKNOWN;
    // masking with 0xff stops codes above 0x7F from reading as negative.
    type = (bytes[3] & 0xff) < Type.UNKNOWN.ordinal() ? Type.values()[bytes[3]] : Type.UNKNOWN;
    flags = bytes[4];
    streamId = readStreamId(bytes, 5);
    this.bytes = bytes;
  }

  public final long getReceiveTime() {
    return receiveTime;
  }

  public final Type getType() {
    return type;
  }

  /**
   * True only when every bit of flag is set: flags 0x05 gives true for 0x04 and false for 0x0C.
   */
  public final boolean hasFlag(byte flag) {
    if((flags & flag) == flag) {
      return true;
    }
    return false;
  }

  public final int getStreamId() {
    return streamId;
  }

  public final byte[] getBytes() {
    return bytes;
  }

  /**
   * Counts everything after the header, including any pad length byte and padding.
   */
  public final int getPayloadLength() {
    return bytes.length - 9;
  }

  /**
   * The HTTP/2 frame types. The ordinal of each is its code on the wire.
   */
  public enum Type {

    DATA,
    HEADERS,
    PRIORITY,
    RST_STREAM,
    SETTINGS,
    PUSH_PROMISE,
    PING,
    GOAWAY,
    WINDOW_UPDATE,
    CONTINUATION,
    /**
     * Any other code (ALTSVC, ORIGIN, PRIORITY_UPDATE, extensions). HTTP/2 says that frames of a
     * type an endpoint doesn't know are ignored, so the proxy relays them unchanged.
     */
    UNKNOWN;

    public byte getType() {
      return (byte) ordinal();
    }
  }
}
