/*
 * Runs submitted tasks on one shared thread pool, which is built once when the class loads;
 * callers only hand a Runnable to execute.
 */
package com.zennolia.xsrmservice.holy.popup.blur.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private static ExecutorService executor;

    static {
        int CPU_SIZE = Runtime.getRuntime().availableProcessors();
        // Core threads equal the CPU count and the maximum is 2n+1, so 4 CPUs give 4 core threads
        // and up to 9 in all. Extra threads stop after 20 s idle. A SynchronousQueue holds no
        // tasks, so a task starts only if a thread is free or another can be added.
        executor = new ThreadPoolExecutor(CPU_SIZE, 2 * CPU_SIZE + 1, 20, TimeUnit.SECONDS, new SynchronousQueue<>());
    }

    public static void execute(Runnable runnable) {
        try {
            executor.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
