package com.xk72.proxy.http2;

/**
 * The streams of an HTTP/2 connection, as a frame handler finds them by their id.
 */
public interface StreamTable {

  /**
   * The highest stream id seen on the connection.
   */
  public int getLastStreamId();

  /**
   * The stream if it is still open, or null.
   */
  public StreamHandler getStream(int streamId);

  /**
   * The stream even if it has ended, or null if there is none of the id.
   */
  public StreamHandler getClosedStream(int streamId);

  public StreamHandler getOpenStream(int streamId);

  /**
   * Adds a stream that the server promised on another.
   */
  public StreamHandler createStream(int streamId, int promisedStreamId);

}
