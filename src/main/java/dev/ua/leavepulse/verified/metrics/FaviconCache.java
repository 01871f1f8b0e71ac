/*
 * Reads an image file and returns it as a PNG data URI, reading the file again only when its
 * modification time changes. A null path, a missing file or any read error yields an empty string,
 * and a missing file also clears the cache.
 */
package dev.ua.leavepulse.verified.metrics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public final class FaviconCache {
    private final Path path;
    private volatile long lastModified;
    private volatile String cached;

    public FaviconCache(Path path) {
        this.path = path;
        this.lastModified = -1;
        this.cached = "";
    }

    public String load() {
        if (path == null) {
            return "";
        }
        try {
            if (!Files.exists(path)) {
                cached = "";
                lastModified = -1;
                return "";
            }
            long modified = Files.getLastModifiedTime(path).toMillis();
            // The cached value is reused only when the timestamp matches the last successful read,
            // so the initial -1 forces a fresh read.
            if (modified == lastModified && cached != null && !cached.isEmpty()) {
                return cached;
            }
            byte[] data = Files.readAllBytes(path);
            String encoded = Base64.getEncoder().encodeToString(data);
            String value = "data:image/png;base64," + encoded;
            cached = value;
            lastModified = modified;
            return value;
        } catch (Exception ignored) {
            return "";
        }
    }
}
