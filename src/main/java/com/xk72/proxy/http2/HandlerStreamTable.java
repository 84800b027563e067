/*
 * Adapts the handler's stream registry to StreamTable. getOpenStream uses the same lookup as
 * getStream, and createStream builds a push stream for a promised id and registers it before
 * returning it.
 */
package com.xk72.proxy.http2;

final class HandlerStreamTable implements StreamTable {

  private Http2ProxyHandler handler;

  HandlerStreamTable(Http2ProxyHandler handler) {
    this.handler = handler;
  }

  public final int getLastStreamId() {
    return handler.streamRegistry.getLastStreamId();
  }

  public final StreamHandler getStream(int streamId) {
    return handler.streamRegistry.getStream(streamId);
  }

  public final StreamHandler getClosedStream(int streamId) {
    return handler.streamRegistry.getClosedStream(streamId);
  }

  public final StreamHandler getOpenStream(int streamId) {
    return handler.streamRegistry.getStream(streamId);
  }

  public final StreamHandler createStream(int streamId, int promisedStreamId) {
    Http2Stream stream = handler.createPushStream(streamId, promisedStreamId);
    handler.streamRegistry.addStream(stream);
    return stream;
  }
}
