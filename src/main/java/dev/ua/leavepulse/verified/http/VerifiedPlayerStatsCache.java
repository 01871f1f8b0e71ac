/*
 * Keeps a per-player snapshot of verified playtime stats in memory and serves it at once, while
 * stale entries are refetched in the background through VerifiedPlayerStatsClient. Entries are
 * keyed by the lowercased UUID when one is given, otherwise by the lowercased nickname. A side map
 * remembers the last nickname seen for each UUID, so later lookups made without a name can still
 * send one. Each entry carries its own expiry and an in-flight flag, so concurrent readers start
 * at most one fetch per entry at a time and keep reading the old snapshot until that fetch
 * completes.
 */
package dev.ua.leavepulse.verified.http;

import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared cache for verified Minecraft stats returned by the server.
 */
public final class VerifiedPlayerStatsCache {
    private static final long DEFAULT_TTL_MS = 60_000L;
    /**
     * After a failed fetch the entry expires this soon, so errors are retried sooner than the
     * normal TTL without a fetch on every read.
     */
    private static final long ERROR_RETRY_MS = 10_000L;

    private final LoggerCore logger;
    private final VerifiedPlayerStatsClient client;
    private final long ttlMs;
    private final ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<String, CacheEntry>();
    /**
     * Maps a trimmed, lowercased UUID to a trimmed display name; it is written whenever a
     * non-blank name arrives with a non-blank id and read when a caller passes no name.
     */
    private final ConcurrentHashMap<String, String> knownNames = new ConcurrentHashMap<String, String>();

    public VerifiedPlayerStatsCache(LoggerCore logger, VerifiedPlayerStatsClient client) {
        this(logger, client, DEFAULT_TTL_MS);
    }

    public VerifiedPlayerStatsCache(LoggerCore logger, VerifiedPlayerStatsClient client, long ttlMs) {
        this.logger = logger;
        this.client = client;
        // Clamps the TTL to at least five seconds, so a value of 0 or 1000 becomes 5000.
        this.ttlMs = Math.max(5_000L, ttlMs);
    }

    /**
     * When this is false, getSnapshot returns empty snapshots and no fetch is started.
     */
    public boolean isEnabled() {
        return client != null && client.isEnabled();
    }

    /**
     * Starts a forced fetch even if the cached entry is still fresh; the fetch is still skipped
     * when disabled, when serverId is not positive, or when one is already running for that entry.
     */
    public void rememberPlayer(String playerId, String playerName, long serverId) {
        if (playerId == null || playerId.isBlank()) {
            return;
        }
        if (playerName != null && !playerName.isBlank()) {
            knownNames.put(playerId.trim().toLowerCase(), playerName.trim());
        }
        refreshAsync(playerId, playerName, serverId, true);
    }

    /**
     * Never blocks: it returns whatever snapshot is cached, which is the empty snapshot until the
     * first fetch completes, and starts a background refresh once the entry has expired.
     */
    public VerifiedPlayerStatsSnapshot getSnapshot(String playerId, String playerName, long serverId) {
        if (!isEnabled()) {
            return VerifiedPlayerStatsSnapshot.empty();
        }

        String cacheKey = buildCacheKey(playerId, playerName);
        if (cacheKey == null) {
            return VerifiedPlayerStatsSnapshot.empty();
        }
        String normalizedId = playerId != null ? playerId.trim().toLowerCase() : "";
        String effectiveName = playerName;
        if (effectiveName == null || effectiveName.isBlank()) {
            // With no name given, falls back to the last name remembered for this UUID, which may
            // also be null.
            effectiveName = resolveKnownName(normalizedId);
        } else if (!normalizedId.isBlank()) {
            knownNames.put(normalizedId, effectiveName.trim());
        }

        // A new entry has expiry 0, so the first read for a key always asks for a fetch.
        CacheEntry entry = entries.computeIfAbsent(cacheKey, ignored -> new CacheEntry());
        long now = System.currentTimeMillis();
        if (entry.expiresAtMs <= now) {
            refreshAsync(playerId, effectiveName, serverId, false);
        }
        return entry.snapshot;
    }

    private void refreshAsync(String playerId, String playerName, long serverId, boolean force) {
        if (!isEnabled() || serverId <= 0L) {
            return;
        }
        String cacheKey = buildCacheKey(playerId, playerName);
        if (cacheKey == null) {
            return;
        }
        String normalizedId = playerId != null ? playerId.trim().toLowerCase() : "";
        CacheEntry entry = entries.computeIfAbsent(cacheKey, ignored -> new CacheEntry());
        long now = System.currentTimeMillis();
        // Rechecked here because another thread may have finished a fetch after the caller's own
        // expiry check.
        if (!force && entry.expiresAtMs > now) {
            return;
        }
        // Only the thread that flips the flag from false to true sends the request; the others
        // return and keep serving the cached snapshot.
        if (!entry.refreshing.compareAndSet(false, true)) {
            return;
        }

        String effectiveName = playerName;
        if (effectiveName == null || effectiveName.isBlank()) {
            effectiveName = resolveKnownName(normalizedId);
        } else if (!normalizedId.isBlank()) {
            knownNames.put(normalizedId, effectiveName.trim());
        }
        final String requestedName = effectiveName;
        CompletableFuture<VerifiedPlayerStatsResponse> future =
            client.fetchStats(normalizedId, requestedName, serverId);
        future.whenComplete((response, error) -> {
            // Cleared on both outcomes so that a later expiry can start a new fetch.
            entry.refreshing.set(false);
            long completedAt = System.currentTimeMillis();
            if (error != null) {
                // A failure keeps the previous snapshot and only moves the expiry; a failure at
                // 100000 ms allows the next attempt from 110000 ms.
                entry.expiresAtMs = completedAt + ERROR_RETRY_MS;
                if (logger != null) {
                    String label = !normalizedId.isBlank() ? normalizedId : String.valueOf(requestedName);
                    logger.warn("Failed to refresh verified player stats for " + label + ": " + error.getMessage());
                }
                return;
            }
            // Negative playtimes are clamped to zero, and a null response becomes a not-found
            // snapshot with zero totals.
            long total = response != null ? Math.max(0L, response.total_playtime_seconds) : 0L;
            long server = response != null ? Math.max(0L, response.server_playtime_seconds) : 0L;
            boolean found = response != null && response.found;
            Map<String, Long> named =
                    response != null ? sanitizeNamedServers(response.named_servers) : Collections.emptyMap();
            entry.snapshot = new VerifiedPlayerStatsSnapshot(
                found,
                total,
                server,
                response != null ? response.proof_scope : null,
                response != null ? response.proof_state : null,
                response != null ? response.link_status : null,
                response != null ? response.source_staleness : null,
                response != null ? response.source : null,
                named
            );
            // Expiry is counted from completion time and set after the snapshot is replaced.
            entry.expiresAtMs = completedAt + ttlMs;
        });
    }

    public String resolveKnownName(String playerId) {
        if (playerId == null || playerId.isBlank()) {
            return null;
        }
        return knownNames.get(playerId.trim().toLowerCase());
    }

    /**
     * UUID wins over name: ("ABC", "Steve") gives "uuid:abc", (null, " Steve ") gives
     * "nick:steve", and two blank values give null, which makes callers return without caching.
     */
    private static String buildCacheKey(String playerId, String playerName) {
        String normalizedId = playerId != null ? playerId.trim().toLowerCase() : "";
        if (!normalizedId.isBlank()) {
            return "uuid:" + normalizedId;
        }
        String normalizedName = playerName != null ? playerName.trim().toLowerCase() : "";
        return normalizedName.isBlank() ? null : "nick:" + normalizedName;
    }

    /**
     * Drops entries with null or blank keys, trims the remaining keys and turns null or negative
     * seconds into 0, keeping the response order; {" lobby ": -5, "": 10} becomes {"lobby": 0}.
     */
    private static Map<String, Long> sanitizeNamedServers(Map<String, Long> raw) {
        if (raw == null || raw.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Long> sanitized = new LinkedHashMap<String, Long>(raw.size());
        for (Map.Entry<String, Long> entry : raw.entrySet()) {
            String key = entry.getKey() != null ? entry.getKey().trim() : "";
            if (key.isEmpty()) {
                continue;
            }
            Long value = entry.getValue();
            sanitized.put(key, value != null ? Math.max(0L, value) : 0L);
        }
        return sanitized.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(sanitized);
    }

    /**
     * Holds per-key state shared by readers and the completion callback, which may run on another
     * thread; that is why the fields are volatile or atomic.
     */
    private static final class CacheEntry {
        private final AtomicBoolean refreshing = new AtomicBoolean(false);
        private volatile long expiresAtMs = 0L;
        private volatile VerifiedPlayerStatsSnapshot snapshot = VerifiedPlayerStatsSnapshot.empty();
    }
}
