/*
 * Keeps the bytes of an AMF3 ByteArray as read, and labels them by count, e.g. "12 bytes".
 */
package com.xk72.amf;

/**
 * An AMF3 ByteArray: raw bytes.
 */
public class AMFStream {

    private final byte[] bytes;

    public AMFStream(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return bytes.length + " bytes";
    }
}
