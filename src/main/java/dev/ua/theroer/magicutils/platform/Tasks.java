package dev.ua.theroer.magicutils.platform;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Hops onto the server thread.
 */
public final class Tasks {
    private Tasks() {
    }

    /**
     * Completes with the supplier's result computed on the server thread. Never throws: a missing
     * platform or server, or a failure to schedule, gives a failed future.
     */
    public static <T> CompletableFuture<T> callOnMain(Platform platform, Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        if (platform == null) {
            future.completeExceptionally(new IllegalStateException("No platform available"));
            return future;
        }
        // Any Throwable from the supplier, errors included, fails the future instead of escaping
        // on the server thread.
        Runnable task = () -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable error) {
                future.completeExceptionally(error);
            }
        };
        try {
            if (platform.isMainThread()) {
                // Run inline, so a caller on the server thread that joins the future does not wait
                // on itself.
                task.run();
            } else if (!platform.scheduleOnMain(task)) {
                future.completeExceptionally(new IllegalStateException("Server is not running"));
            }
        } catch (RuntimeException error) {
            // Exceptions from the platform calls themselves also end in the future.
            future.completeExceptionally(error);
        }
        return future;
    }

    public static void runOnMain(Platform platform, Runnable task) {
        // With no platform the task is dropped without notice.
        if (platform != null) {
            platform.runOnMain(task);
        }
    }
}
