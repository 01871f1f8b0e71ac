/*
 * Thins the extra map of a metrics snapshot so that slow-changing values are resent only at
 * configured intervals, while per-tick and event values go out on every call. apply sorts each key
 * into a bucket, decides once per call which buckets are due, and copies allowed entries into a
 * new ordered map. It then records the send time only for buckets that actually contributed an
 * entry. The first-send flag and the three timestamps are shared state guarded by one lock, and
 * the first non-empty call lets every bucket through.
 */
package dev.ua.leavepulse.verified.metrics;

import dev.ua.leavepulse.verified.config.VerifiedConfig;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Drops telemetry extras whose cadence bucket (warm, cold, static) is not yet due;
 * hot and event keys are always kept.
 */
public final class TelemetryCadenceFilter {

    /**
     * Exact-match keys, compared after classify trims and lowercases. Some also match the warm
     * jvm_/spark_ prefixes, but classify checks this set first, so they stay hot.
     */
    private static final Set<String> HOT_KEYS = Set.of(
            "tps_1m", "tps_5m", "tps_15m",
            "spark_tps", "spark_tps_1m",
            "spark_mspt_mean", "spark_mspt_1m_mean",
            "proxy_avg_tick_ms",
            "jvm_memory_used_mb", "jvm_memory_total_mb",
            "jvm_cpu_process_load", "machine_cpu_system_load",
            "playtime_total_seconds",
            "jvm_uptime_seconds"
    );

    /**
     * These three also match the machine_disk_/machine_memory_ prefixes in classify, so they are
     * cold either way.
     */
    private static final Set<String> COLD_KEYS = Set.of(
            "machine_memory_free_gb",
            "machine_disk_free_gb",
            "machine_disk_used_gb"
    );

    /**
     * This set is checked before the cold prefixes, so machine_memory_total_gb is static rather
     * than cold. The listed bstats_ keys are static, while any other bstats_ key falls to warm.
     */
    private static final Set<String> STATIC_KEYS = Set.of(
            "machine_cpu_cores",
            "machine_memory_total_gb",
            "machine_disk_total_gb",
            "machine_os_name",
            "machine_os_version",
            "machine_os_arch",
            "jvm_vm_name",
            "jvm_vm_vendor",
            "jvm_vm_version",
            "bstats_available",
            "bstats_enabled",
            "bstats_server_uuid_present",
            "bstats_server_uuid_hash",
            "bstats_log_failed_requests",
            "bstats_log_sent_data",
            "bstats_log_response_status_text"
    );

    /**
     * Any key starting with event_ is also an event key. This check runs first in classify, so an
     * event key is never delayed.
     */
    private static final Set<String> EVENT_KEYS = Set.of(
            "event_type", "player_id", "player_name", "online_delta"
    );

    private final VerifiedConfig config;
    /**
     * Guards firstSend and the three timestamps, so concurrent calls cannot both treat a bucket as
     * due and both stamp it.
     */
    private final Object lock = new Object();
    private boolean firstSend = true;
    /**
     * Zero means never sent, which due always treats as due.
     */
    private long lastWarmSentMs = 0L;
    private long lastColdSentMs = 0L;
    private long lastStaticSentMs = 0L;

    public TelemetryCadenceFilter(VerifiedConfig config) {
        this.config = config;
    }

    public MetricsSnapshot apply(MetricsSnapshot snapshot) {
        MetricsSnapshot safe = snapshot != null ? snapshot : MetricsSnapshot.empty();
        Map<String, Object> extras = safe.extra();
        // Returns early without clearing firstSend or touching timestamps, so an empty snapshot
        // does not use up the first full send.
        if (extras == null || extras.isEmpty()) {
            return safe;
        }

        // One clock reading serves both the due checks and the stamps, so each stored time matches
        // the decision made with it.
        long now = System.currentTimeMillis();
        synchronized (lock) {
            boolean includeWarm = firstSend || due(now, lastWarmSentMs, warmIntervalMs());
            boolean includeCold = firstSend || due(now, lastColdSentMs, coldIntervalMs());
            boolean includeStatic = firstSend || due(now, lastStaticSentMs, staticIntervalMs());

            boolean sentWarm = false;
            boolean sentCold = false;
            boolean sentStatic = false;
            LinkedHashMap<String, Object> filtered = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                String key = entry.getKey();
                // Null or blank keys are dropped outright rather than classified as OTHER.
                if (key == null || key.isBlank()) {
                    continue;
                }
                Bucket bucket = classify(key);
                boolean allowed = switch (bucket) {
                    case HOT, EVENT -> true;
                    // Unrecognised keys share the warm cadence and the warm timestamp.
                    case WARM, OTHER -> includeWarm;
                    case COLD -> includeCold;
                    case STATIC -> includeStatic;
                };
                if (!allowed) {
                    continue;
                }
                filtered.put(key, entry.getValue());
                // A bucket is stamped only if at least one of its keys was sent. For example, with
                // a 30 s warm interval and a snapshot holding only hot keys, warm stays due and
                // its next key goes out on the following call.
                if (bucket == Bucket.WARM || bucket == Bucket.OTHER) {
                    sentWarm = true;
                } else if (bucket == Bucket.COLD) {
                    sentCold = true;
                } else if (bucket == Bucket.STATIC) {
                    sentStatic = true;
                }
            }
            if (sentWarm) {
                lastWarmSentMs = now;
            }
            if (sentCold) {
                lastColdSentMs = now;
            }
            if (sentStatic) {
                lastStaticSentMs = now;
            }
            // Cleared after any non-empty call, even if every entry was hot.
            firstSend = false;
            // Other snapshot fields pass through unchanged. The original key spelling is kept, and
            // the map may end up empty.
            return new MetricsSnapshot(
                    safe.online(),
                    safe.maxPlayers(),
                    safe.version(),
                    safe.motd(),
                    safe.favicon(),
                    filtered
            );
        }
    }

    /**
     * Without telemetry config the default is 30 s. The floor is 5 s, so a configured 0 or 2
     * becomes 5000 ms.
     */
    private long warmIntervalMs() {
        int seconds = config != null && config.getTelemetry() != null
                ? config.getTelemetry().getWarmIntervalSeconds()
                : 30;
        return Math.max(5, seconds) * 1000L;
    }

    /**
     * Without telemetry config the default is 300 s, floored at 30 s.
     */
    private long coldIntervalMs() {
        int seconds = config != null && config.getTelemetry() != null
                ? config.getTelemetry().getColdIntervalSeconds()
                : 300;
        return Math.max(30, seconds) * 1000L;
    }

    /**
     * Without telemetry config the default is 1800 s, floored at 60 s.
     */
    private long staticIntervalMs() {
        int seconds = config != null && config.getTelemetry() != null
                ? config.getTelemetry().getStaticIntervalSeconds()
                : 1800;
        return Math.max(60, seconds) * 1000L;
    }

    private static boolean due(long now, long last, long intervalMs) {
        if (last <= 0L) {
            return true;
        }
        // With a 30000 ms interval and last = 10000, a call at now = 39999 is not due and one at
        // 40000 is.
        return now - last >= intervalMs;
    }

    /**
     * The order of checks decides overlaps: event, hot set, cold set, static set and prefixes,
     * cold prefixes, then warm prefixes.
     */
    private static Bucket classify(String key) {
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return Bucket.OTHER;
        }
        if (normalized.startsWith("event_") || EVENT_KEYS.contains(normalized)) {
            return Bucket.EVENT;
        }
        if (HOT_KEYS.contains(normalized)) {
            return Bucket.HOT;
        }
        if (COLD_KEYS.contains(normalized)) {
            return Bucket.COLD;
        }
        if (STATIC_KEYS.contains(normalized)
                || normalized.startsWith("machine_os_")
                || normalized.startsWith("jvm_vm_")) {
            return Bucket.STATIC;
        }
        if (normalized.startsWith("machine_disk_") || normalized.startsWith("machine_memory_")) {
            return Bucket.COLD;
        }
        if (normalized.startsWith("spark_")
                || normalized.startsWith("jvm_")
                || normalized.startsWith("playtime_")
                || normalized.startsWith("bstats_")) {
            return Bucket.WARM;
        }
        return Bucket.OTHER;
    }

    private enum Bucket {
        HOT,
        WARM,
        COLD,
        STATIC,
        EVENT,
        OTHER
    }
}
