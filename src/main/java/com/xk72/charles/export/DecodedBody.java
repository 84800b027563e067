package com.xk72.charles.export;

/**
 * A body read from a session file, and whether it was stored with its Content-Encoding undone.
 */
final class DecodedBody {

    /**
     * The array is kept as passed in, not copied, so callers share it.
     */
    final byte[] body;
    final boolean decoded;

    DecodedBody(byte[] body, boolean decoded) {
        this.body = body;
        this.decoded = decoded;
    }
}
