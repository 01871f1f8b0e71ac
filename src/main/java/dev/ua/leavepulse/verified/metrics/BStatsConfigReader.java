/*
 * Turns a bStats config file into a BStatsSnapshot by reading it as flat key: value lines rather
 * than as full YAML. readFromCandidates tries paths in order through read, which returns null to
 * mean "try the next one". read caches each parsed snapshot per path together with the file's
 * modification time, and parses again only when that time changes. The cache is static and
 * concurrent, so every caller and thread shares it. The server UUID is lower-cased and hashed
 * before it goes into the snapshot.
 */
package dev.ua.leavepulse.verified.metrics;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads bStats' flat {@code config.yml}. The server UUID is carried only as a SHA-256 hash.
 */
public final class BStatsConfigReader {
    /** Parsed snapshots by path, kept while the file's modification time is unchanged. */
    private static final Map<Path, Cached> CACHE = new ConcurrentHashMap<>();

    private BStatsConfigReader() {
    }

    /**
     * The snapshot of the first candidate that exists and can be read; unavailable when none can.
     * Never throws.
     */
    public static BStatsSnapshot readFromCandidates(List<Path> candidates) {
        // A null list and a list in which every path fails both end in the unavailable snapshot.
        if (candidates != null) {
            for (Path candidate : candidates) {
                BStatsSnapshot snapshot = read(candidate);
                if (snapshot != null) {
                    return snapshot;
                }
            }
        }
        return BStatsSnapshot.unavailable();
    }

    private static BStatsSnapshot read(Path file) {
        try {
            if (file == null || !Files.isRegularFile(file) || !Files.isReadable(file)) {
                return null;
            }
            long modified = Files.getLastModifiedTime(file).toMillis();
            Cached cached = CACHE.get(file);
            // A cache hit needs an equal millisecond timestamp, so an edit that leaves the
            // modification time unchanged still returns the old snapshot.
            if (cached != null && cached.modified() == modified) {
                return cached.snapshot();
            }
            Map<String, String> values = new HashMap<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                // Only the first colon splits, so a value may hold colons: serverUuid: "a:b" gives
                // key serverUuid and value a:b after unquote. Indentation is trimmed away, so
                // nested keys land in the same flat map, and a later duplicate key overwrites an
                // earlier one.
                int colon = trimmed.indexOf(':');
                if (trimmed.isEmpty() || trimmed.startsWith("#") || colon < 0) {
                    continue;
                }
                values.put(trimmed.substring(0, colon).trim(), unquote(trimmed.substring(colon + 1).trim()));
            }
            // A missing or blank serverUuid gives hasUuid false and an empty hash. Lower-casing
            // first makes upper-case and lower-case forms of one UUID hash alike.
            String uuid = values.getOrDefault("serverUuid", "").trim();
            BStatsSnapshot snapshot = new BStatsSnapshot(
                    true,
                    Boolean.TRUE.equals(flag(values.get("enabled"))),
                    !uuid.isEmpty(),
                    uuid.isEmpty() ? "" : sha256(uuid.toLowerCase(Locale.ROOT)),
                    flag(values.get("logFailedRequests")),
                    flag(values.get("logSentData")),
                    flag(values.get("logResponseStatusText"))
            );
            CACHE.put(file, new Cached(modified, snapshot));
            return snapshot;
        } catch (Exception error) {
            return null;
        }
    }

    private static String unquote(String value) {
        // Needs at least two characters and the same quote at both ends: "x" becomes x, a lone "
        // stays as it is, and mixed quotes are left alone.
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static Boolean flag(String value) {
        if (value == null) {
            return null;
        }
        if (value.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        // Any text other than true or false, in any letter case, gives null rather than false.
        return value.equalsIgnoreCase("false") ? Boolean.FALSE : null;
    }

    private static String sha256(String value) throws Exception {
        // The hex form of the 32-byte digest, which is always 64 lower-case characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }

    private record Cached(long modified, BStatsSnapshot snapshot) {
    }
}
