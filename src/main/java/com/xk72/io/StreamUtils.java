package com.xk72.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Fills the buffer from the stream; a stream that ends first gives EOFException.
     */
    public static void readFully(InputStream in, byte[] buffer) throws IOException {
        // Reads exactly buffer.length bytes, blocking until they come. The stream is not closed.
        new DataInputStream(in).readFully(buffer);
    }
}
