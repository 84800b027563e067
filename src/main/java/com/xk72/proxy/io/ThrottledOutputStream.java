package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;
import com.xk72.throttle.ProxyAbortIOException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The output of a proxied connection. While the proxy throttles, bytes leave no faster than its
 * bandwidth allows, and each response waits for its latency first.
 */
public class ThrottledOutputStream extends FilterOutputStream {

    private final com.xk72.proxy.core.ProxyServerConfig config;

    public ThrottledOutputStream(OutputStream out, com.xk72.proxy.core.ProxyServerConfig config) {
        super(out);
        this.config = config;
    }

    /**
     * Writes a header block.
     */
    public void writeHeader(HttpFields fields, boolean response) throws IOException {
        if (response && config.isThrottling()) {
            // The latency comes before a response's header block only.
            pause(config.getThrottleLatency());
        }
        write(fields.toByteArray());
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (config.isThrottling()) {
            // flush first, so the bytes already written leave before the pause
            out.flush();
            // 16384 bytes at a bandwidth of 64 KB/s pause 16384 * 1000 / 65536 = 250 ms; a
            // bandwidth of 0 counts as 1, so there is no division by zero.
            pause(len * 1000L / (Math.max(1, config.getThrottleBandwidth()) * 1024L));
        }
        out.write(b, off, len);
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is kept, and the write fails as aborted.
            Thread.currentThread().interrupt();
            throw new ProxyAbortIOException("Interrupted while throttled");
        }
    }
}
