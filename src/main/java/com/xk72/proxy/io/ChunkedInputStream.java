/*
 * Reads an HTTP chunked body from an HttpInputStream and gives only the data of its chunks. Each
 * chunk starts with a hexadecimal size line, and anything after a ';' in it is ignored. Reads
 * never run past the current chunk. Once a zero-size chunk and its trailer are read, every later
 * read returns -1.
 */
package com.xk72.proxy.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a chunked body, giving the data of its chunks; the end is the last chunk and trailer.
 */
public class ChunkedInputStream extends InputStream {

    private final HttpInputStream in;
    /**
     * Bytes left in the current chunk; 0 means the next read starts with a size line.
     */
    private long remaining;
    private boolean ended;

    public ChunkedInputStream(HttpInputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (ended) {
            return -1;
        }
        if (remaining == 0) {
            String size = readLine();
            int semi = size.indexOf(';');
            try {
                // For example, "1a;name=x" gives "1a", which is 26 bytes.
                remaining = Long.parseLong((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid chunk size: " + size);
            }
            if (remaining == 0) {
                // skip the trailer, up to its blank line
                while (!readLine().isEmpty()) {
                }
                ended = true;
                return -1;
            }
        }
        // The cast is safe because the minimum is at most len, which is an int.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n == -1) {
            throw new EOFException("Connection closed in a chunk");
        }
        remaining -= n;
        if (remaining == 0) {
            // Consumes the line ending after the chunk's data, so the next read finds the size
            // line.
            readLine();
        }
        return n;
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Lines end at '\n', and every '\r' in the line is dropped.
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new EOFException("Connection closed in a chunked body");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
