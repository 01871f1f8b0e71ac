package dev.ua.theroer.magicutils.platform;

import java.nio.file.Path;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * What the framework needs from the game server. Every member copes with no server running.
 */
public interface Platform {
    /**
     * A snapshot of the online players; empty, never null, with no server.
     */
    Collection<Audience> onlinePlayers();

    /**
     * The mod's own data directory.
     */
    Path configDir();

    PlatformScheduler scheduler();

    ListenerSubscription subscribePlayerMessages(Consumer<PlayerMessage> listener);

    ListenerSubscription subscribePlayerLifecycle(Consumer<PlayerLifecycle> listener);

    /**
     * Runs the task on the server thread (at once when already on it); false, and the task
     * dropped, when no server is running.
     */
    boolean scheduleOnMain(Runnable task);

    /**
     * Runs the task on the server thread; dropped when no server is running.
     */
    default void runOnMain(Runnable task) {
        // The result is discarded. Callers that must know whether the task ran use scheduleOnMain.
        scheduleOnMain(task);
    }

    boolean isMainThread();
}
