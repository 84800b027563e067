package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The input of a proxied connection: it reads HTTP header blocks, and bytes read ahead can be
 * pushed back.
 */
public class HttpInputStream extends PushbackInputStream {

    private long receiveTime;

    public HttpInputStream(InputStream in) {
        // Up to 32768 bytes can be pushed back.
        super(in, 32768);
    }

    /**
     * Gives the pushed-back bytes alone, if there are any, rather than wait for more after them.
     */
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        // buf and pos are PushbackInputStream's; pos equal to buf.length means nothing is pushed
        // back.
        if (buf != null && pos < buf.length && len > 0) {
            int n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }
        return super.read(b, off, len);
    }

    /**
     * Forgets when the last header block arrived, ready for the next.
     */
    public void forgetReceiveTime() {
        receiveTime = 0;
    }

    /**
     * Reads a header block: the request or status line, the fields and the blank line. Bytes that
     * don't start like HTTP (a TLS handshake, say) are left unread, and the block is empty.
     *
     * @throws EOFException if the stream ends before the block starts
     */
    public HttpFields readHeader(boolean request) throws IOException {
        HttpFields fields = new HttpFields();
        int first = read();
        if (first == -1) {
            throw new EOFException("Connection closed before a header arrived");
        }
        // The time of the first byte is kept across blocks until forgetReceiveTime.
        if (receiveTime == 0) {
            receiveTime = System.currentTimeMillis();
        }
        fields.setReceiveTime(receiveTime);
        // Pushed back so that the first line includes it, or so that a reader of non-HTTP bytes
        // gets it.
        unread(first);
        if (first < 'A' || first > 'Z') {
            return fields;
        }
        long[] size = new long[1];
        fields.setFirstLine(readLine(size));
        String line;
        while (!(line = readLine(size)).isEmpty()) {
            int colon = line.indexOf(':');
            // A line with no colon, or one starting with a colon, is skipped.
            if (colon > 0) {
                fields.addField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        fields.setRawSize(size[0]);
        return fields;
    }

    private String readLine(long[] size) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(80);
        int b;
        while ((b = read()) != '\n') {
            if (b == -1) {
                throw new EOFException("Connection closed in a header");
            }
            line.write(b);
        }
        // The raw size counts the CR and LF: "Host: a\r\n" counts 9.
        size[0] += line.size() + 1;
        byte[] bytes = line.toByteArray();
        int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
    }
}
