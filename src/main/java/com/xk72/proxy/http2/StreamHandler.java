package com.xk72.proxy.http2;

import java.io.IOException;

/**
 * Takes the frames of one HTTP/2 stream from either side of the connection and passes them to
 * the other.
 */
public interface StreamHandler {

  /**
   * The whole frame, its 9-byte header included.
   */
  public void onData(Frame frame) throws IOException;

  /**
   * A header block, decoded: the request, the response or trailers.
   */
  public void onHeaders(Http2Fields headers, boolean endStream) throws IOException;

  /**
   * The side reset the open stream.
   */
  public void onReset(int errorCode, Http2ProxyHandler.Role role) throws IOException;

  /**
   * The side reset the stream, which may have ended already.
   */
  public void onPeerReset(int errorCode, Http2ProxyHandler.Role role) throws IOException;

  /**
   * A stream WINDOW_UPDATE from the side whose frame is being handled.
   */
  public void onWindowUpdate(int increment) throws IOException;

}
