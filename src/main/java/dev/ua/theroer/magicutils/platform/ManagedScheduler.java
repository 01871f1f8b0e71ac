package dev.ua.theroer.magicutils.platform;

import java.util.concurrent.ScheduledExecutorService;

/**
 * A scheduler owned by the runtime: closing it shuts the executor down.
 */
public final class ManagedScheduler implements AutoCloseable {
    private final ScheduledExecutorService executor;

    public ManagedScheduler(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public ScheduledExecutorService executor() {
        return executor;
    }

    @Override
    public void close() {
        // shutdownNow interrupts running tasks and discards queued ones. Closing does not wait.
        executor.shutdownNow();
    }
}
