package dev.ua.leavepulse.verified.relay;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Common contract for the backend-side relay channel that fetches backend
 * snapshots.
 *
 */
public interface BackendRelay {

    /**
     * Collects snapshots from the mapped backends.
     *
     * @return list of collected snapshots
     */
    CompletableFuture<List<BackendSnapshot>> collect();

    /**
     * Refreshes the backend mapping.
     */
    CompletableFuture<Void> refreshMapping();

    /**
     * Returns the number of backends mapped right now.
     */
    int mappedCount();
}
