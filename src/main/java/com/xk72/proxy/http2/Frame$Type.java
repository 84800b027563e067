package com.xk72.proxy.http2;

/**
 * The HTTP/2 frame types. The ordinal of each is its code on the wire.
 */
public enum Frame$Type {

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
