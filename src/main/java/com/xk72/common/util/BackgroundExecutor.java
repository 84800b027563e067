/*
 * Keeps a cached pool that reuses idle threads and makes new ones as needed, with no upper bound.
 * Each thread is a daemon named "Background", so none keeps the JVM running.
 */
package com.xk72.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool of daemon threads for short background work.
 */
public final class BackgroundExecutor {

    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Background");
        thread.setDaemon(true);
        return thread;
    });

    private BackgroundExecutor() {
    }

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
