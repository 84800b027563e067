/*
 * Relays HTTP/2 frames from one endpoint to the other, reading until the reader returns null or
 * the input ends. DATA and RST_STREAM frames go to handlers in the shared stream table. Header
 * blocks are decoded by the local endpoint's decoder and passed to the matching stream. SETTINGS
 * and GOAWAY update both endpoints' state before being forwarded, and window updates are consumed
 * locally. When the loop ends for any reason, the remote side gets a NO_ERROR GOAWAY unless one
 * was already sent to it, and the local endpoint is shut down.
 */
package com.xk72.proxy.http2;

import java.io.EOFException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameHandler implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger("com.xk72.proxy.http2.Http2ProxyHandler.FrameHandler");

  /**
   * When true, non-ACK SETTINGS frames from the local endpoint are rewritten below to turn push
   * off before they are relayed.
   */
  private final boolean isClient;
  private final Http2ProxyHandler.Http2EndPoint localEndPoint;
  private final Http2ProxyHandler.Http2EndPoint remoteEndPoint;
  private final StreamTable streams;
  /**
   * Set only when an IOException other than EOF ends the loop.
   */
  private IOException ioException;
  private final FrameReader frameReader;

  public FrameHandler(boolean isClient, Http2ProxyHandler.Http2EndPoint localEndPoint, Http2ProxyHandler.Http2EndPoint remoteEndPoint, StreamTable streams, FrameReader frameReader) {
    this.isClient = isClient;
    this.localEndPoint = localEndPoint;
    this.remoteEndPoint = remoteEndPoint;
    this.streams = streams;
    this.frameReader = frameReader;
  }

  public void run() {
    try {

      // Scratch space for each 9-byte header; Frame.read copies the header into a new array, so
      // one buffer serves every frame.
      byte[] buffer = new byte[16];

      // Receive time of the first frame in the header block being assembled, or -1 when no block
      // is pending.
      long t = -1L;
      for(Frame frame;(frame = frameReader.readFrame(localEndPoint, buffer)) != null;) {
        final Http2ProxyHandler.Http2EndPoint src = localEndPoint;
        final Frame frame1 = frame;

        if(logger.isDebugEnabled()) {
          String debugString = null;
          switch (frame1.getType()) {
            // Flag 0x04 is END_HEADERS, so without it CONTINUATION frames follow. 0x01 is
            // END_STREAM on DATA and HEADERS and ACK on PING and SETTINGS. 0x08 is PADDED, with
            // the pad length in the first payload byte.
            case CONTINUATION: {
              debugString = src + " continuation " + frame1.getStreamId();
              if(!frame1.hasFlag((byte)0x04)) {
                debugString += " cont...";
              }
              break;
            }
            case DATA: {
              debugString = src + " data stream: " + frame1.getStreamId() + " size: " + frame1.getPayloadLength();
              if(frame1.hasFlag((byte)0x01)) {
                debugString += " END";
              }
              if(frame1.hasFlag((byte)0x08)) {
                debugString += " with " + (frame1.getBytes()[9] & 0xff) + " bytes of padding";
              }
              break;
            }
            case GOAWAY: {
              debugString = src + " go away with lastStreamId " + (Frame.readStreamId(frame1.getBytes(), 9)) + " and error code 0x" + Integer.toHexString(Frame.readInt(frame1.getBytes(), 13));
              break;
            }
            case HEADERS: {
              debugString = src + " headers " + frame1.getStreamId();
              if(frame1.hasFlag((byte)0x01)) {
                debugString += " END";
              }
              if(!frame1.hasFlag((byte)0x04)) {
                debugString += " cont...";
              }
              if(frame1.hasFlag((byte)0x08)) {
                debugString += " with " + (frame1.getBytes()[9] & 0xff) + " bytes of padding";
              }
              break;
            }
            case PING: {
              boolean isResponse = frame1.hasFlag((byte)0x01);
              debugString = src + (isResponse ? " ping response" : " ping");
              break;
            }
            case PRIORITY: {
              debugString = src + " priority " + frame1.getStreamId() + " -> " + Frame.readStreamId(frame1.getBytes(), 9) + " weight: " + frame1.getBytes()[13];
              break;
            }
            case PUSH_PROMISE: {
              // When PADDED is set, the promised stream id sits after the one-byte pad length.
              debugString = src + " promise " + frame1.getStreamId() + " for " + Frame.readStreamId(frame1.getBytes(), 9 + (frame1.hasFlag((byte)0x8) ? 1 : 0));
              break;
            }
            case RST_STREAM: {
              debugString = src + " reset stream " + frame1.getStreamId() + " with error code 0x" + Integer.toHexString(Frame.readInt(frame1.getBytes(), 9));
              break;
            }
            case SETTINGS: {
              debugString = src + " settings " + frame1.getStreamId();
              if(frame1.hasFlag((byte)0x01)) {
                debugString = debugString + " ack";
              }
              break;
            }
            case WINDOW_UPDATE: {
              debugString = src + " window update for " + frame1.getStreamId() + " " + Frame.readInt(frame1.getBytes(), 9);
              break;
            }
            default: {
              break;
            }
          }
          if(debugString == null) {
            debugString = src + " " + frame1.getType() + " " + frame1.getStreamId();
          }
          logger.debug("Receive {}", debugString);
        }

        switch(frame.getType()) {

          case DATA: {
            StreamHandler streamHandler = streams.getStream(frame.getStreamId());
            // An IOException from one stream's handler is only logged, so frames for other streams
            // keep flowing; DATA for a stream no longer in the table is dropped.
            if(streamHandler != null) {
              try {
                streamHandler.onData(frame);
              } catch (IOException ex) {
                logger.debug(localEndPoint + " frame handler error writing to stream handler", ex);
              }
            } else {
              if(logger.isDebugEnabled()) {
                logger.debug(localEndPoint + " sent " + frame.getType() + " frame for defunct stream " + frame.getStreamId());
              }
            }
            break;
          }

          case RST_STREAM: {
            int errorCode = Frame.readInt(frame.getBytes(), 9);
            if(logger.isDebugEnabled()) {
              logger.debug(localEndPoint + " reset stream " + frame.getStreamId() + " with error code " + errorCode);
            }
            // Both the active stream and the handler found by getClosedStream are notified, each
            // only if its lookup finds one.
            StreamHandler streamHandler = streams.getStream(frame.getStreamId());
            if(streamHandler != null) {
              streamHandler.onReset(errorCode, localEndPoint.getRole());
            }
            streamHandler = streams.getClosedStream(frame.getStreamId());
            if(streamHandler != null) {
              streamHandler.onPeerReset(errorCode, localEndPoint.getRole());
            }
            break;
          }

          case HEADERS:
          case PUSH_PROMISE:
          case CONTINUATION: {
            // Keeps the first frame's time while decode returns null, so the assembled headers
            // carry the time the block began arriving; it is then reset for the next block.
            if(t < 0) {
              t = frame.getReceiveTime();
            }
            Http2Fields headers = localEndPoint.headerDecoder.decode(frame);
            if(headers != null) {
              headers.setReceiveTime(t);
              t = -1L;
              // A PUSH_PROMISE has the stream table create and register a stream for the promised
              // id, and the headers are passed with end-of-stream set to true.
              if(localEndPoint.headerDecoder.isPushPromise()) {
                StreamHandler streamHandler = streams.createStream(frame.getStreamId(), localEndPoint.headerDecoder.getPromisedStreamId());
                streamHandler.onHeaders(headers, true);
              } else {
                if(logger.isDebugEnabled()) {
                  logger.debug("Parsed  " + localEndPoint + " header " + frame.getStreamId() + " '" + headers.getDisplayString() + "'");
                }
                StreamHandler streamHandler = streams.getOpenStream(frame.getStreamId());
                if(streamHandler != null) {
                  streamHandler.onHeaders(headers, localEndPoint.headerDecoder.isEndStream());
                } else {
                  if(logger.isDebugEnabled()) {
                    logger.debug(localEndPoint + " sent " + frame.getType() + " frame for defunct stream " + frame.getStreamId());
                  }
                }
              }
            }
            break;
          }

          case SETTINGS: {

            Frame settingsFrame = frame;

            // inbound requests must not advertise a push_enabled setting to the server

            // a non-zero enable_push value is overwritten with 0 and enable_push = 0 is appended,
            // unless enable_push is already 0
            if(isClient && !settingsFrame.hasFlag((byte)0x01)) {
              // The frame's bytes are edited in place. Each setting is a 16-bit id and a 32-bit
              // value, and id 2 is enable_push. For payload 00 02 00 00 00 01 the value becomes 0,
              // and the loop stops at that first id 2 entry.
              byte[] bytes = settingsFrame.getBytes();
              boolean found = false;
              for(int x = 9;x + 6 <= bytes.length;) {
                int setting = ((bytes[x++] & 0xFF) << 8) + (bytes[x++] & 0xFF);
                int value = Frame.readInt(bytes, x);
                if(setting == 2) {
                  if(value != 0) {
                    Frame.writeInt(bytes, x, 0);
                  } else {
                    found = true;
                  }
                  break;
                } else {
                  x += 4;
                }
              }
              if(!found) {
                // The new array copies the frame, adds a 6-byte enable_push = 0 entry at the end
                // and rewrites the 24-bit length, so a 12-byte payload becomes 18.
                byte[] newBytes = new byte[bytes.length + 6];
                System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
                Frame.writeShort(newBytes, newBytes.length - 6, (short)2);
                Frame.writeInt(newBytes, newBytes.length - 4, 0);
                int length = newBytes.length - 9;
                newBytes[0] = (byte) (length >>> 16);
                newBytes[1] = (byte) (length >>> 8);
                newBytes[2] = (byte) (length);
                settingsFrame = new Frame(newBytes);
              }
            }

            final Frame frameToSend = settingsFrame;

            // Only non-ACK frames are applied to the two endpoints, and that happens before the
            // frame is sent on.
            if(!settingsFrame.hasFlag((byte)0x01)) {
              remoteEndPoint.applyOutgoingSettings(frameToSend);
              localEndPoint.applyIncomingSettings(frameToSend);
            }

            remoteEndPoint.send(frameToSend);
            break;
          }

          case GOAWAY: {
            // The error code follows the 4-byte last stream id, at payload offset 4.
            int errorCode = Frame.readInt(frame.getBytes(), 13);
            // mark that we received a GOAWAY from this side.
            // this is needed to know if we should and if we can, send a GOAWAY when the connection gets terminated.
            localEndPoint.setGoAwayReceived(errorCode);
            remoteEndPoint.send(frame);
            // Recorded once the frame is sent, so the finally block won't send a second GOAWAY to
            // that side.
            remoteEndPoint.setGoAwaySent(errorCode);
            break;
          }

          case WINDOW_UPDATE: {

            int streamId = frame.getStreamId();
            // The increment is 31 bits under a reserved top bit, so readStreamId's mask reads it.
            int sizeInc = Frame.readStreamId(frame.getBytes(), 9);
            if(streamId == 0) {
              // A connection-level increment goes to the local endpoint, and the amount it returns
              // is sent to the remote side as a window update.
              int result = localEndPoint.consumeWindowUpdate(sizeInc);
              remoteEndPoint.sendWindowUpdate(result);
              break;
            } else {
              // A stream-level update goes only to the handler found by getClosedStream and is not
              // relayed here; with no handler it is dropped.
              StreamHandler streamHandler = streams.getClosedStream(streamId);
              if(streamHandler != null) {
                streamHandler.onWindowUpdate(sizeInc);
                // pass connection level to go through
                localEndPoint.consumeWindowUpdate(0);
              }
            }
            break;
          }

          default:
            // PRIORITY, PING and UNKNOWN frames are relayed unchanged.
            remoteEndPoint.send(frame);
            break;
        }
      }
    } catch(EOFException ex) {
      // EOFException, including the socket closures Frame.read converts, is the normal end and is
      // not kept in ioException.
      logger.debug(localEndPoint + " frame handler ended");
    } catch (IOException ex) {
      ioException = ex;
      logger.info(localEndPoint + " frame handler error", ex);
    } catch (RuntimeException ex) {
      logger.info(localEndPoint + " frame handler runtime error", ex);
    } finally {
      if(remoteEndPoint.getGoAwaySent() < 0) {
        // only send a GOAWAY to the other side if it wasn't already sent one
        byte[] payload = new byte[8];
        // The GOAWAY goes on stream 0 and names the table's last stream id; any failure to send it
        // is ignored.
        Frame.writeStreamId(payload, 0, streams.getLastStreamId());
        // error code NO_ERROR
        Frame.writeInt(payload, 4, 0);
        try {
          remoteEndPoint.send(new Frame(Frame.Type.GOAWAY, (byte)0, 0, payload, 0, 8));
        } catch (Exception ex) {
        }
      }
      // The local endpoint is shut down whether or not the GOAWAY went out.
      localEndPoint.shutdown();
    }
  }

  public final IOException getException() {
    return ioException;
  }

}
