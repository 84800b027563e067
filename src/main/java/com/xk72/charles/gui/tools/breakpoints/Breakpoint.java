package com.xk72.charles.gui.tools.breakpoints;

import com.xk72.proxy.ProxyEvent;

import java.util.concurrent.CountDownLatch;

/**
 * A request held at a breakpoint, until it is executed (sent on) or aborted (the client gets no
 * response).
 */
public class Breakpoint {

    private final ProxyEvent event;
    private final CountDownLatch released = new CountDownLatch(1);
    /**
     * Written before the latch opens, so a thread leaving await sees the final value.
     */
    private volatile boolean aborted;
    private volatile Runnable onRelease;

    Breakpoint(ProxyEvent event) {
        this.event = event;
    }

    public ProxyEvent getEvent() {
        return event;
    }

    /**
     * Lets the request go on.
     */
    public void execute() {
        release(false);
    }

    /**
     * Stops the request.
     */
    public void abort() {
        release(true);
    }

    public boolean isAborted() {
        return aborted;
    }

    private synchronized void release(boolean abort) {
        // Only the first execute or abort counts; later calls change nothing. onRelease runs once,
        // on the releasing thread, under the lock.
        if (released.getCount() > 0) {
            aborted = abort;
            released.countDown();
            if (onRelease != null) {
                onRelease.run();
            }
        }
    }

    /**
     * Run once the breakpoint is executed or aborted.
     */
    synchronized void setOnRelease(Runnable onRelease) {
        // If set after the release, it is never run.
        this.onRelease = onRelease;
    }

    /**
     * Waits until the breakpoint is executed or aborted.
     */
    void await() throws InterruptedException {
        released.await();
    }
}
