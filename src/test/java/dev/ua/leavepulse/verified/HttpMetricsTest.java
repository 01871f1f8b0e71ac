package dev.ua.leavepulse.verified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Without a gateway, samples go to the HTTP ingest endpoint, with the favicon when asked,
 * at startup and then once per interval.
 */
class HttpMetricsTest {
    @TempDir
    Path root;

    @Test
    void samplesArePostedAtStartupAndEachInterval() throws Exception {
        // A relative path, so the icon is written to the working directory and deleted in finally
        // so that later tests do not find it.
        Path icon = Path.of("server-icon.png");
        // Only a few bytes after the start of the PNG signature; the test checks only the data URL
        // prefix.
        Files.write(icon, new byte[]{(byte) 0x89, 'P', 'N', 'G', 9, 9});
        try (ModRun run = new ModRun(root, false, false, Map.of("server_id", 42, "ingest.interval_seconds", 5,
                "ingest.include_favicon", true, "gateway.ws_url", ""))) {
            // The reporter and the service each send once at startup; the first periodic send
            // waits one interval.
            run.await(() -> run.backend.ingested().size() >= 2);
            // One second later there must still be only two samples, because the first periodic
            // send waits the full 5-second interval.
            Thread.sleep(1000);
            assertEquals(2, run.backend.ingested().size());
            run.await(() -> run.backend.ingested().size() >= 3);

            // Index 2 is the first periodic sample.
            Map<String, Object> sample = run.backend.ingested().get(2);
            assertEquals(42, sample.get("server_id"));
            assertEquals(20, sample.get("max_players"));
            assertEquals("A Minecraft Server", sample.get("motd"));
            assertTrue(String.valueOf(sample.get("favicon")).startsWith("data:image/png;base64,"), String.valueOf(sample.get("favicon")));
            run.console("leavepulse send");
            run.await(() -> run.saw("Metrics sent, accepted 1."));
        } finally {
            Files.deleteIfExists(icon);
        }
    }
}
