package com.xk72.proxy.io;

import com.xk72.proxy.ProxyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pumps bytes from one side of a tunnel to the other on a thread of its own, until the input
 * ends. Its monitor is notified when it stops.
 */
public abstract class TunnelPump implements Runnable {

    protected final InputStream in;
    protected final OutputStream out;
    protected final com.xk72.proxy.core.ProxyServer server;
    protected final ProxyEvent event;
    private Thread thread;
    private volatile boolean running;
    private volatile IOException error;

    protected TunnelPump(InputStream in, OutputStream out, com.xk72.proxy.core.ProxyServer server, ProxyEvent event) {
        this.in = in;
        this.out = out;
        this.server = server;
        this.event = event;
    }

    /**
     * Starts pumping.
     */
    public void startPumping() {
        running = true;
        thread = new Thread(this, getClass().getSimpleName() + " " + event);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        try {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) {
                pumped(buffer, n);
            }
        } catch (IOException e) {
            // A failure after stopPumping closed the input is expected and not recorded.
            if (running) {
                error = e;
            }
        } finally {
            // Notified under the monitor, so a waiter sees running false when it wakes.
            synchronized (this) {
                running = false;
                notifyAll();
            }
        }
    }

    /**
     * Passes on bytes read from the input.
     */
    protected void pumped(byte[] buffer, int length) throws IOException {
        out.write(buffer, 0, length);
        out.flush();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stops pumping: closes the input, if it is still open, and waits for the thread to end.
     */
    public void stopPumping() {
        if (running) {
            running = false;
            try {
                // Closing the input ends a read that is blocked on it.
                in.close();
            } catch (IOException e) {
                // stopping anyway
            }
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The bytes waiting to be pumped.
     */
    public long getWaiting() {
        try {
            return in.available();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Pumps up to the given number of waiting bytes now.
     */
    public void pumpWaiting(long count) {
        // At most 16384 bytes; a count of 0 reads nothing.
        byte[] buffer = new byte[(int) Math.min(count, 16384)];
        try {
            int n = buffer.length > 0 ? in.read(buffer) : 0;
            if (n > 0) {
                pumped(buffer, n);
            }
        } catch (IOException e) {
            error = e;
        }
    }

    /**
     * Whether there is nothing more to drain.
     */
    public boolean isDrained(long remaining) {
        return remaining <= 0;
    }

    /**
     * The failure that stopped the pump, or null if its input ended.
     */
    public IOException getError() {
        return error;
    }
}
