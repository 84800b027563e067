package com.xk72.proxy.http;

import com.xk72.io.BigEndianReader;

import java.io.IOException;

/**
 * HTTP helpers.
 */
public final class HttpUtils {

    public static class UnsupportedProtocolException extends Exception {

        public UnsupportedProtocolException(String protocol) {
            super("Unsupported protocol: " + protocol);
        }
    }

    public HttpUtils() {
    }

    /**
     * The default port of the protocol.
     */
    public static int defaultPortOf(String protocol) throws UnsupportedProtocolException {
        // Matching is case-sensitive, so "HTTP" or a null protocol throws. The ws and wss schemes
        // share the ports of http and https.
        if ("http".equals(protocol) || "ws".equals(protocol)) {
            return 80;
        } else if ("https".equals(protocol) || "wss".equals(protocol)) {
            return 443;
        }
        throw new UnsupportedProtocolException(protocol);
    }

    /**
     * Whether the protocol runs over TLS.
     */
    public static boolean isSecure(String protocol) {
        return "https".equals(protocol) || "wss".equals(protocol);
    }

    //
    // An instance is one FLV tag.
    //

    private int type;
    private int timestamp;
    private byte[] data;

    /**
     * Reads one FLV tag: type, data size, timestamp with its extended upper byte, stream ID, then
     * the data. The PreviousTagSize that follows it is left to the caller.
     */
    public void read(BigEndianReader source) throws IOException {
        type = source.readUI8();
        int dataSize = source.readUI24();
        // The extended byte supplies bits 24 to 31. For example, 0x000010 with 0x01 gives
        // 0x01000010, and an extended byte of 0x80 or more gives a negative int.
        timestamp = source.readUI24() | (source.readUI8() << 24);
        // StreamID, always 0.
        source.readUI24();
        // The tag data is exactly dataSize bytes, which may be zero.
        data = source.readBytes(dataSize);
    }

    /**
     * The tag type: 8 audio, 9 video, 18 script data.
     */
    public int getTagType() {
        return type;
    }

    /**
     * The timestamp in milliseconds.
     */
    public int getTimestamp() {
        return timestamp;
    }

    /**
     * The codec ID of a video tag, the low four bits of its first data byte.
     */
    public int getVideoCodecId() {
        // The data must hold at least one byte.
        return data[0] & 0x0F;
    }

    /**
     * The tag data.
     */
    public byte[] getData() {
        return data;
    }
}
