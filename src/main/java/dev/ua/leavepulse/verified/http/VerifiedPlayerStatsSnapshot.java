/*
 * Immutable view of one player's verified stats as handed out by the stats cache.
 */
package dev.ua.leavepulse.verified.http;

import java.util.Collections;
import java.util.Map;

public record VerifiedPlayerStatsSnapshot(
    boolean found,
    long totalPlaytimeSeconds,
    long serverPlaytimeSeconds,
    String proofScope,
    String proofState,
    String linkStatus,
    String sourceStaleness,
    String source,
    Map<String, Long> namedServers
) {
    public VerifiedPlayerStatsSnapshot {
        // Wraps the map read-only and replaces null with an empty map, so namedServers is never
        // null.
        namedServers = namedServers != null ? Collections.unmodifiableMap(namedServers) : Collections.emptyMap();
    }

    public static VerifiedPlayerStatsSnapshot empty() {
        return new VerifiedPlayerStatsSnapshot(false, 0L, 0L, null, null, null, null, null, Collections.emptyMap());
    }

    /**
     * Looks up the trimmed key exactly as given and returns 0 for a blank key, a missing entry or
     * a negative value.
     */
    public long namedServerSeconds(String key) {
        if (key == null || key.isBlank()) {
            return 0L;
        }
        Long value = namedServers.get(key.trim());
        return value != null ? Math.max(0L, value) : 0L;
    }
}
