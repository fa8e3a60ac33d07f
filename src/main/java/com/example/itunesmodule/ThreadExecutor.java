package com.example.itunesmodule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the module's network work off the UI thread.
 */
public class ThreadExecutor {
    /**
     * Unbounded cached pool: each task starts at once on an idle or new thread, so tasks run
     * concurrently in no set order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void runTask(Runnable task) {
        EXECUTOR.execute(task);
    }
}
