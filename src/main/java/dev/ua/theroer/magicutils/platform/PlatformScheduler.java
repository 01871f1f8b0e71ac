package dev.ua.theroer.magicutils.platform;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * The platform's background scheduler for blocking work.
 */
public interface PlatformScheduler {
    <T> CompletableFuture<T> supplyIo(Supplier<T> supplier);
}
