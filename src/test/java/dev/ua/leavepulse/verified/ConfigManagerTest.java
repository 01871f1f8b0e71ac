/*
 * Runs ConfigManager with VerifiedConfig against a real file in a temporary directory. The first
 * test registers the config so defaults are written, edits the file by hand, reloads it, and
 * checks that a new instance replaces the old one, that a value below its minimum is not applied,
 * that escaped quotes survive, and that subscribers run in order with the changed section paths.
 * The second test saves through one manager and reads through a fresh one, then shows that a
 * malformed file yields defaults, stays unchanged on disk and makes a reload fail.
 */
package dev.ua.leavepulse.verified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.theroer.magicutils.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The config file: defaults with comments, minimum values, a hand edit reloaded into a new
 * instance with the changed sections named, saves that read back, and a broken file left alone.
 */
class ConfigManagerTest {
    @TempDir
    Path dir;

    private ConfigManager manager() {
        return new ConfigManager(dir, LoggerFactory.getLogger("test"));
    }

    @Test
    void handEditsAreClampedReloadedAndReportedBySection() throws Exception {
        ConfigManager manager = manager();
        VerifiedConfig first = manager.register(VerifiedConfig.class);
        Path file = dir.resolve("leavepulse-verified.yml");
        String text = Files.readString(file);
        // Defaults are written with a comment line above each key, and token is nested two spaces
        // under its section.
        assertTrue(text.contains("# Gateway JWT token (ws_access)\n  token: \"\""));

        List<String> calls = new ArrayList<>();
        manager.subscribeChanges(VerifiedConfig.class, (config, sections) -> calls.add("a" + new java.util.TreeSet<>(sections)));
        manager.subscribeChanges(VerifiedConfig.class, (config, sections) -> calls.add("b"));
        // Each replace depends on the exact default text written by register; if a default
        // changes, the replace does nothing and the later asserts fail.
        Files.writeString(file, text.replace("server_id: 0", "server_id: 77")
                .replace("event_min_interval_seconds: 8", "event_min_interval_seconds: 2")
                .replace("delay_seconds: 3", "delay_seconds: 4")
                .replace("ws_url: \"wss://api.metrics-hub.example/agent/ws\"", "ws_url: \"ws://127.0.0.1:1/\\\"x\\\"\""));
        // join waits for the asynchronous reload so the checks below see its result.
        manager.reloadAsync(VerifiedConfig.class).join();

        VerifiedConfig second = manager.getConfig(VerifiedConfig.class);
        // Reload builds a new object, and the earlier reference keeps the old values.
        assertNotSame(first, second);
        assertEquals(0, first.getServerId());
        assertEquals(77, second.getServerId());
        // The edit to 2 is not applied, and the value stays at 8.
        assertEquals(8, second.getIngest().getEventMinIntervalSeconds());
        assertEquals("ws://127.0.0.1:1/\"x\"", second.getGateway().getWsUrl());
        // Only the first subscriber records sections, sorted through a TreeSet because set order
        // is not fixed; ingest is absent because its edit was not applied, so nothing there
        // changed.
        assertEquals(List.of("a[gateway, linking, linking.join_notify, server_id]", "b"), calls);
    }

    @Test
    void savedValuesReadBackAndABrokenFileIsLeftAlone() throws Exception {
        VerifiedConfig config = manager().register(VerifiedConfig.class);
        config.setServerId(5);
        config.getGateway().setToken("a.b.c");
        config.getBackendRelay().getMapping().put("lobby", 9L);
        // Saving and reading go through separate manager instances, so the values must come back
        // from the file.
        manager().save(config);
        VerifiedConfig read = manager().register(VerifiedConfig.class);
        assertEquals(5, read.getServerId());
        assertEquals("a.b.c", read.getGateway().getToken());
        assertEquals(9L, read.getBackendRelay().getMapping().get("lobby"));

        Path file = dir.resolve("leavepulse-verified.yml");
        Files.writeString(file, "server_id: [unclosed");
        ConfigManager manager = manager();
        // Registering over a broken file gives defaults instead of throwing, and the next line
        // shows the file text is left as it was.
        assertEquals(0, manager.register(VerifiedConfig.class).getServerId());
        assertEquals("server_id: [unclosed", Files.readString(file));
        // handle maps a failure to true, so this passes only if reloadAsync completes
        // exceptionally.
        assertTrue(manager.reloadAsync(VerifiedConfig.class).handle((ok, error) -> error != null).join());
    }
}
