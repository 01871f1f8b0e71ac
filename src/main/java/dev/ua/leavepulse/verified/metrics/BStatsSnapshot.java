package dev.ua.leavepulse.verified.metrics;

/**
 * Snapshot of bStats integration status.
 *
 * Only a hash of the server UUID is carried, never the UUID itself.
 */
public record BStatsSnapshot(
        boolean available,
        boolean enabled,
        boolean serverUuidPresent,
        String serverUuidHash,
        Boolean logFailedRequests,
        Boolean logSentData,
        Boolean logResponseStatusText
) {
    /**
     * Used when no bStats data can be read; the empty hash and null log flags make appendBStats
     * emit only the three boolean keys, all false.
     */
    public static BStatsSnapshot unavailable() {
        return new BStatsSnapshot(false, false, false, "", null, null, null);
    }
}
