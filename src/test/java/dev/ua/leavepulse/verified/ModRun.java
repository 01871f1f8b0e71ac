package dev.ua.leavepulse.verified;

import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import org.yaml.snakeyaml.Yaml;
import standin.backend.BackendStandIn;
import standin.host.Host;

/**
 * The mod as the launcher runs it, in a temporary run folder, beside the backend stand-in on a
 * loopback port. Config values given as dotted keys are written before the mod starts, as an
 * operator would edit the file.
 */
final class ModRun implements AutoCloseable {
    final Path root;
    final BackendStandIn backend;
    /** What the backend stand-in writes to its console. */
    final List<String> backendLines = new CopyOnWriteArrayList<>();
    final Host host;
    private boolean stopped;

    /**
     * @param linked start as a server linked on an earlier run: the token the backend gives for a
     *               link code is in the config already
     */
    ModRun(Path root, boolean withMods, boolean linked, Map<String, Object> config) throws Exception {
        this.root = root;
        // Port 0 lets the backend take a free port; its console output is collected in
        // backendLines.
        this.backend = new BackendStandIn(0, backendLines::add);
        Map<String, Object> values = new LinkedHashMap<>();
        if (linked) {
            // A link code is exchanged over HTTP before the mod starts, so the config already
            // holds the server id, token and WebSocket URL, as on a server linked on an earlier
            // run.
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create(backend.baseUrl() + "/servers/verification/plugin/exchange"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"code\":\"" + backend.issueLinkCode() + "\"}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            Map<String, Object> link = new ObjectMapper().readValue(response.body(), new TypeReference<>() {
            });
            values.put("server_id", link.get("server_id"));
            values.put("gateway.token", link.get("token"));
            values.put("gateway.ws_url", link.get("ws_url"));
        }
        values.put("ingest.base_url", backend.baseUrl());
        values.put("auto_update.enabled", false);
        // One-second reconnects with no jitter keep reconnects inside the 20-second await limit.
        values.put("gateway.reconnect_seconds", 1);
        values.put("gateway.reconnect_max_seconds", 1);
        values.put("gateway.reconnect_jitter_seconds", 0);
        values.put("gateway.bootstrap_stable_seconds", 1);
        // The caller's values go in last and override the defaults above.
        values.putAll(config);
        writeConfig(values);
        // The config is written before the host is built, so the mod reads it when it starts.
        this.host = new Host(root, line -> { }, withMods);
    }

    Path configFile() {
        return root.resolve("config/leavepulse-verified/leavepulse-verified.yml");
    }

    /** Sets dotted keys in the config file, keeping the rest. */
    @SuppressWarnings("unchecked")
    void writeConfig(Map<String, Object> values) throws Exception {
        Path file = configFile();
        Files.createDirectories(file.getParent());
        // An existing file is loaded first, so keys not given here are kept.
        Map<String, Object> tree = Files.exists(file) ? new Yaml().load(Files.readString(file)) : new LinkedHashMap<>();
        values.forEach((key, value) -> {
            Map<String, Object> node = tree;
            String[] parts = key.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                // Every part of a dotted key except the last is a nested map, created when
                // missing: "gateway.token" becomes token under gateway.
                node = (Map<String, Object>) node.computeIfAbsent(parts[i], ignored -> new LinkedHashMap<>());
            }
            node.put(parts[parts.length - 1], value);
        });
        Files.writeString(file, new Yaml().dump(tree));
    }

    /** Links the server with a fresh code from the backend and waits for the gateway. */
    void link() {
        console("leavepulse connect " + backend.issueLinkCode());
        await(() -> backend.agentConnected() && saw("Linked as server"));
    }

    void console(String command) {
        host.console(command);
        // One tick after the command, so the server handles it before the caller looks at the
        // output.
        host.tick();
    }

    ServerPlayer join(String name, boolean op) throws Exception {
        return host.join(name, op, false);
    }

    List<String> lines() {
        return host.server().consoleLines();
    }

    boolean saw(String text) {
        return lines().stream().anyMatch(line -> line.contains(text));
    }

    static boolean told(ServerPlayer player, String text) {
        return player.receivedMessages().stream().anyMatch(message -> message.getString().contains(text));
    }

    /** Runs server ticks until the condition holds, failing after 20 seconds. */
    void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // The failure lists the backend request types and the console, to show how far the
                // run got.
                fail("timed out; backend requests " + backend.requests().stream().map(r -> r.get("_type")).toList()
                        + "; console:\n" + String.join("\n", lines()));
            }
            // The mod's work on the server thread only advances on a tick, so each poll runs one.
            host.tick();
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                // The interrupt flag is restored before the test fails.
                Thread.currentThread().interrupt();
                fail(error);
            }
        }
        host.tick();
    }

    /** Pushes a CMD from the backend and gives the payload of its CMD_RESULT. */
    @SuppressWarnings("unchecked")
    Map<String, Object> cmd(String type, Map<String, Object> payload) {
        CompletableFuture<Map<String, Object>> result = backend.pushCommand(type, payload);
        await(result::isDone);
        Map<String, Object> frame = result.join();
        // The payload is copied into a mutable map so the frame status can be added under
        // "_status".
        Map<String, Object> out = new LinkedHashMap<>((Map<String, Object>) frame.get("payload"));
        out.put("_status", frame.get("status"));
        return out;
    }

    long requests(String type) {
        return backend.requests().stream().filter(request -> type.equals(request.get("_type"))).count();
    }

    /** Posts the server's stop events, once. */
    void stop() {
        // stop runs the host's stop only once, so close after an explicit stop does not stop it
        // again.
        if (!stopped) {
            stopped = true;
            host.stop();
        }
    }

    @Override
    public void close() throws Exception {
        stop();
        // The backend is closed after the host, so stop events posted during shutdown can still
        // reach it.
        backend.close();
    }
}
