/*
 * Tracks per-player online time in memory. onJoin and onQuit open and close sessions in a
 * per-player record keyed by id. The getters sum the closed time plus the running part of any open
 * session at the moment of the call. No code here removes records, so the unique count covers
 * every id this tracker has seen. appendExtras writes the totals and the average session length
 * into an extras map.
 */
package dev.ua.leavepulse.verified.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class PlaytimeTracker {
    private final ConcurrentHashMap<String, PlayerPlaytime> players = new ConcurrentHashMap<>();
    /**
     * Incremented only when a record moves from offline to online, so a repeated join for a player
     * who is already online adds no session.
     */
    private final AtomicLong sessions = new AtomicLong(0);

    public void onJoin(String playerId) {
        if (playerId == null || playerId.isBlank()) {
            return;
        }
        long now = System.currentTimeMillis();
        // compute runs atomically per key, so concurrent joins for the same id create only one
        // record.
        players.compute(playerId, (key, value) -> {
            PlayerPlaytime playtime = value != null ? value : new PlayerPlaytime();
            if (playtime.start(now)) {
                sessions.incrementAndGet();
            }
            return playtime;
        });
    }

    public void onQuit(String playerId) {
        if (playerId == null || playerId.isBlank()) {
            return;
        }
        long now = System.currentTimeMillis();
        // computeIfPresent ignores quits for unknown ids, so a quit never creates a record; a quit
        // for an offline record changes nothing.
        players.computeIfPresent(playerId, (key, value) -> {
            value.stop(now);
            return value;
        });
    }

    public long getTotalPlaytimeSeconds() {
        long now = System.currentTimeMillis();
        long total = 0L;
        // Each record is read under its own lock, but the records are summed one by one, so the
        // total is not taken at a single instant across all players.
        for (PlayerPlaytime playtime : players.values()) {
            total += playtime.totalMillis(now);
        }
        return total / 1000L;
    }

    public long getOnlinePlaytimeSeconds() {
        long now = System.currentTimeMillis();
        long total = 0L;
        for (PlayerPlaytime playtime : players.values()) {
            total += playtime.sessionMillis(now);
        }
        return total / 1000L;
    }

    public long getPlayerTotalSeconds(String playerId) {
        PlayerPlaytime playtime = players.get(playerId);
        if (playtime == null) {
            return 0L;
        }
        return playtime.totalMillis(System.currentTimeMillis()) / 1000L;
    }

    public long getPlayerSessionSeconds(String playerId) {
        PlayerPlaytime playtime = players.get(playerId);
        if (playtime == null) {
            return 0L;
        }
        return playtime.sessionMillis(System.currentTimeMillis()) / 1000L;
    }

    public int getOnlinePlayers() {
        int online = 0;
        for (PlayerPlaytime playtime : players.values()) {
            if (playtime.isOnline()) {
                online++;
            }
        }
        return online;
    }

    public int getUniquePlayers() {
        return players.size();
    }

    public long getSessionsTotal() {
        return sessions.get();
    }

    public void appendExtras(Map<String, Object> extras) {
        if (extras == null) {
            return;
        }
        long totalSeconds = getTotalPlaytimeSeconds();
        long onlineSeconds = getOnlinePlaytimeSeconds();
        long sessionsTotal = getSessionsTotal();
        extras.put("playtime_total_seconds", totalSeconds);
        extras.put("playtime_online_seconds", onlineSeconds);
        extras.put("playtime_sessions_total", sessionsTotal);
        extras.put("playtime_players_total", getUniquePlayers());
        if (sessionsTotal > 0) {
            // Total seconds, which include open sessions, are divided by sessions opened and
            // rounded to two decimals: 3600 seconds over 7 sessions gives 514.29.
            extras.put("playtime_avg_session_seconds",
                    Math.round((totalSeconds * 100.0) / sessionsTotal) / 100.0);
        }
    }

    /**
     * Per-player state guarded by its own monitor; sessionStart matters only while online is true.
     */
    private static final class PlayerPlaytime {
        private long totalMillis;
        private long sessionStart;
        private boolean online;

        synchronized boolean start(long now) {
            if (online) {
                return false;
            }
            online = true;
            sessionStart = now;
            return true;
        }

        synchronized void stop(long now) {
            if (!online) {
                return;
            }
            // Clamped at zero so that a backward clock step between join and quit never subtracts
            // time.
            totalMillis += Math.max(0L, now - sessionStart);
            sessionStart = 0L;
            online = false;
        }

        synchronized long totalMillis(long now) {
            long value = totalMillis;
            if (online) {
                value += Math.max(0L, now - sessionStart);
            }
            return value;
        }

        synchronized long sessionMillis(long now) {
            if (!online) {
                return 0L;
            }
            return Math.max(0L, now - sessionStart);
        }

        synchronized boolean isOnline() {
            return online;
        }
    }
}
