package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The output stream of a proxied connection. Writers that must not interleave lock on it. Over
 * a connection's {@link ThrottledOutputStream} it is throttled as that is.
 */
public class ProxyOutputStream extends FilterOutputStream {

    public ProxyOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // FilterOutputStream writes an array one byte at a time; this passes it whole, so a
        // throttled stream below sees one write.
        out.write(b, off, len);
    }
}
