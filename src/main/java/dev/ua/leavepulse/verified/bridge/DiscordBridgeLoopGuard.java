/*
 * Remembers chat text recently injected from Discord, each entry with an expiry time, so the echo
 * of that text can be recognized and suppressed once. Entries are keyed either by player and
 * message or by message alone. shouldSuppress removes the entry it looks up, so each mark
 * suppresses at most one echo. Both maps are concurrent, and expired entries are purged in bulk
 * only once their combined size reaches a threshold.
 */
package dev.ua.leavepulse.verified.bridge;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DiscordBridgeLoopGuard {
    /**
     * Combined size of both maps at which the add methods sweep out expired entries. Below this,
     * stale entries stay until a lookup removes them.
     */
    private static final int MAX_ENTRIES_BEFORE_CLEANUP = 2048;

    /**
     * Values are absolute expiry times in epoch milliseconds.
     */
    private final Map<String, Long> injectedByPlayer = new ConcurrentHashMap<>();
    private final Map<String, Long> injectedByMessage = new ConcurrentHashMap<>();
    private final long ttlMs;

    public DiscordBridgeLoopGuard() {
        this(5_000L);
    }

    public DiscordBridgeLoopGuard(long ttlMs) {
        // Values below one second are raised to 1000 ms, so 200 becomes 1000.
        this.ttlMs = Math.max(1_000L, ttlMs);
    }

    public void markInjected(UUID playerId, String message) {
        String normalized = normalizeMessage(message);
        if (playerId == null || normalized == null) {
            return;
        }
        injectedByPlayer.put(playerKey(playerId, normalized), System.currentTimeMillis() + ttlMs);
        cleanupIfNeeded();
    }

    public void markInjectedMessage(String message) {
        String normalized = normalizeMessage(message);
        if (normalized == null) {
            return;
        }
        injectedByMessage.put(messageKey(normalized), System.currentTimeMillis() + ttlMs);
        cleanupIfNeeded();
    }

    /**
     * The player-specific entry is checked first. A hit there returns true without touching the
     * message-only entry, which stays for a later call. Expired entries found by the lookup are
     * still removed and give false.
     */
    public boolean shouldSuppress(UUID playerId, String message) {
        String normalized = normalizeMessage(message);
        if (normalized == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (playerId != null) {
            Long playerExpiresAt = injectedByPlayer.remove(playerKey(playerId, normalized));
            if (playerExpiresAt != null && playerExpiresAt >= now) {
                return true;
            }
        }
        Long messageExpiresAt = injectedByMessage.remove(messageKey(normalized));
        return messageExpiresAt != null && messageExpiresAt >= now;
    }

    private String normalizeMessage(String message) {
        if (message == null) {
            return null;
        }
        String trimmed = message.trim();
        return trimmed.isBlank() ? null : trimmed;
    }

    private String playerKey(UUID playerId, String message) {
        // The key holds the player id, the text's hashCode and its length rather than the text
        // itself, so texts are compared by those two numbers only.
        return playerId + ":" + message.hashCode() + ":" + message.length();
    }

    private String messageKey(String message) {
        return message.hashCode() + ":" + message.length();
    }

    /**
     * Entries whose expiry equals now are kept, matching the >= test in shouldSuppress.
     */
    private void cleanupIfNeeded() {
        if (injectedByPlayer.size() + injectedByMessage.size() < MAX_ENTRIES_BEFORE_CLEANUP) {
            return;
        }
        long now = System.currentTimeMillis();
        injectedByPlayer.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue() < now);
        injectedByMessage.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue() < now);
    }
}
