package com.xk72.proxy.http2;

final class ThrottledFrameReader implements FrameReader {

  private Http2ProxyHandler handler;

  ThrottledFrameReader(Http2ProxyHandler handler) {
    this.handler = handler;
  }

  /**
   * Returns null once the handler is closing and no active streams remain, so the frame loop ends.
   */
  public final Frame readFrame(Http2ProxyHandler.Http2EndPoint src, byte[] buffer) {
    // stop reading once the handler is closing and no streams remain
    if(handler.state.isClosing(false) && (handler.streamRegistry.getActiveStreamCount() <= 0)) {
      return null;
    }
    return Frame.read(src.inputStream, buffer);
  }

}
