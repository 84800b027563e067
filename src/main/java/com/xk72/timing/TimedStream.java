package com.xk72.timing;

import com.xk72.proxy.io.ProxyInputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that notes when bytes first arrive after each reset, so that a message read
 * from it can be given the time it was received.
 */
public class TimedStream extends FilterInputStream {

    /**
     * Volatile, as the time may be read or reset on a thread other than the reader's; -1 means
     * nothing has arrived yet.
     */
    private volatile long receiveTime = -1L;

    public TimedStream(InputStream in) {
        super(in);
    }

    /**
     * The timed stream that the stream reads from, or null if it isn't timed.
     */
    public static TimedStream forStream(ProxyInputStream stream) {
        InputStream source = stream.getSource();
        // Null when the source is a plain stream.
        return source instanceof TimedStream ? (TimedStream) source : null;
    }

    /**
     * Forgets the last receive time, ready for the next message.
     */
    public void resetReceiveTime() {
        receiveTime = -1L;
    }

    /**
     * When the first byte since the last reset arrived, in milliseconds; -1 if none has.
     */
    public long getReceiveTime() {
        return receiveTime;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream is not an arrival.
        if (b != -1) {
            received();
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // A count of 0, or -1 at end of stream, is not an arrival.
        if (n > 0) {
            received();
        }
        return n;
    }

    private void received() {
        // Only the first arrival after a reset sets the time, so later chunks of the same message
        // don't move it.
        if (receiveTime < 0L) {
            receiveTime = System.currentTimeMillis();
        }
    }
}
