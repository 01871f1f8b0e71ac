/*
 * Builds one-thread ScheduledThreadPoolExecutors whose single thread is a named daemon, and logs
 * each failed task through an slf4j logger named after that thread. newManagedScheduler wraps the
 * same executor in a ManagedScheduler, which shuts it down on close.
 */
package dev.ua.theroer.magicutils.platform;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named single-thread schedulers on daemon threads that log the errors of their tasks.
 */
public final class TaskSchedulers {
    private TaskSchedulers() {
    }

    public static ScheduledExecutorService newSingleThreadScheduler(String threadName) {
        Logger log = LoggerFactory.getLogger(threadName);
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, threadName);
            // Daemon threads do not keep the JVM running at shutdown.
            thread.setDaemon(true);
            return thread;
        }) {
            @Override
            protected void afterExecute(Runnable task, Throwable error) {
                // Tasks given through submit or schedule are wrapped in futures that capture their
                // exceptions, so error arrives as null. The cause has to be taken from the
                // finished future, and get does not block because isDone was checked first.
                if (error == null && task instanceof Future<?> future && future.isDone()) {
                    try {
                        future.get();
                    } catch (CancellationException | InterruptedException ignored) {
                        // Not an error of the task.
                    } catch (ExecutionException failed) {
                        error = failed.getCause();
                    }
                }
                if (error != null) {
                    log.error("Task failed on " + threadName, error);
                }
            }
        };
        // A cancelled delayed task leaves the queue at once instead of waiting out its delay.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    public static ManagedScheduler newManagedScheduler(String threadName) {
        return new ManagedScheduler(newSingleThreadScheduler(threadName));
    }
}
