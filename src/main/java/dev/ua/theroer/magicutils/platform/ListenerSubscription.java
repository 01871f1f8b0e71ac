package dev.ua.theroer.magicutils.platform;

/**
 * A registration that {@link #close()} undoes. Closing twice is harmless.
 */
public interface ListenerSubscription extends AutoCloseable {
    @Override
    void close();

    static ListenerSubscription noop() {
        // There is nothing to undo, so any number of closes does nothing.
        return () -> {
        };
    }
}
