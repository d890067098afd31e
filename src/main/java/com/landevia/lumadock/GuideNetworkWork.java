/*
 * Runs guide network tasks one at a time, in submission order, on one shared daemon thread that
 * does not block JVM exit.
 */
package com.landevia.lumadock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class GuideNetworkWork {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LumaDock-guide-network");
        thread.setDaemon(true);
        return thread;
    });

    private GuideNetworkWork() {}

    static void execute(Runnable task) { WORKER.execute(task); }
}
