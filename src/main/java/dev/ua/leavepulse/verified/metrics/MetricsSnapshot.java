/*
 * Immutable status record; empty() leaves the player counts null and the text fields and extras
 * empty.
 */
package dev.ua.leavepulse.verified.metrics;

import java.util.Map;

public record MetricsSnapshot(
        Integer online,
        Integer maxPlayers,
        String version,
        String motd,
        String favicon,
        Map<String, Object> extra
) {
    public static MetricsSnapshot empty() {
        return new MetricsSnapshot(null, null, "", "", "", Map.of());
    }
}
