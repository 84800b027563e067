/*
 * Supplies the next frame from an endpoint; null ends FrameHandler's loop.
 */
package com.xk72.proxy.http2;

public interface FrameReader {

  public Frame readFrame(Http2ProxyHandler.Http2EndPoint src, byte[] buffer);

}
