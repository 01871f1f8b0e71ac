/*
 * Runs the gateway WebSocket client against a loopback peer and reads bStats config files. The
 * peer sends HELLO on open and answers AUTH with READY. It echoes "echo" requests, refuses "fail"
 * requests and leaves every other frame unanswered, which lets one test cover the handshake,
 * request replies, errors and timeouts, one-way sends, backend-pushed commands, reconnect after a
 * server-side close and shutdown. The client's command handler is a lambda, so CMD results can be
 * checked exactly. The second test checks that the first readable bStats file wins and that only a
 * hash of the UUID is kept.
 */
package dev.ua.leavepulse.verified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.gateway.GatewayCommandResult;
import dev.ua.leavepulse.verified.gateway.GatewayWebSocketClient;
import dev.ua.leavepulse.verified.metrics.BStatsConfigReader;
import dev.ua.leavepulse.verified.metrics.BStatsSnapshot;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The gateway client against a plain loopback WebSocket peer that answers some requests, ignores
 * others and can drop the connection; and the bStats reader.
 */
class GatewayClientTest {
    /**
     * One mapper serves both the peer's parsing of client frames and its writing of replies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    Path dir;

    /** HELLO, then READY for any AUTH; "echo" requests are answered, "fail" refused, others ignored. */
    static final class Peer extends WebSocketServer {
        /**
         * Every parsed client frame in arrival order; copy-on-write because the socket thread adds
         * while the test thread streams over it.
         */
        final List<Map<String, Object>> received = new CopyOnWriteArrayList<>();
        /**
         * Completed in onStart, so the test does not read the port or connect before the server is
         * bound.
         */
        final CompletableFuture<Void> started = new CompletableFuture<>();

        Peer() {
            // Port 0 lets the system pick a free port; getPort gives the bound one once started.
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        void send(Map<String, Object> frame) throws Exception {
            String text = JSON.writeValueAsString(frame);
            // Sends to every open connection, which here is the client under test.
            getConnections().forEach(socket -> socket.send(text));
        }

        @Override
        public void onStart() {
            started.complete(null);
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            // The client answers this HELLO with AUTH, and onMessage then replies READY.
            socket.send("{\"op\":\"HELLO\",\"payload\":{\"heartbeat_interval_ms\":30000}}");
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onMessage(WebSocket socket, String text) {
            try {
                Map<String, Object> frame = JSON.readValue(text, Map.class);
                received.add(frame);
                Object id = frame.get("id");
                // The key joins op and type; AUTH frames carry no type, so null concatenates to
                // "AUTH:null", while {"op":"REQUEST","type":"echo"} gives "REQUEST:echo".
                switch (String.valueOf(frame.get("op")) + ":" + frame.get("type")) {
                    case "AUTH:null" -> socket.send("{\"op\":\"READY\",\"payload\":{\"session_id\":\"s1\"}}");
                    // Same id and the request payload unchanged, so the client can match the reply
                    // to its pending request.
                    case "REQUEST:echo" -> socket.send(JSON.writeValueAsString(Map.of("op", "RESPONSE", "id", id, "status", "ok", "payload", frame.get("payload"))));
                    case "REQUEST:fail" -> socket.send(JSON.writeValueAsString(Map.of("op", "RESPONSE", "id", id, "status", "error",
                            "error", Map.of("code", "denied", "message", "Not allowed"))));
                    // Anything else, such as "silent" requests, one-way notes or CMD_RESULT
                    // frames, gets no reply; the timeout and disconnect cases rely on this.
                    default -> { }
                }
            } catch (Exception error) {
                // onMessage cannot throw checked exceptions, so a bad frame surfaces as an
                // unchecked one.
                throw new IllegalStateException(error);
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket socket, Exception error) {
        }
    }

    /**
     * Asserts the future failed, that the client's exception wraps no further cause, and returns
     * its message for comparison.
     */
    private static String message(CompletableFuture<?> future) {
        CompletionException error = assertThrows(CompletionException.class, future::join);
        assertNull(error.getCause().getCause());
        return error.getCause().getMessage();
    }

    @Test
    void handshakeRequestsCommandsTimeoutsAndReconnect() throws Exception {
        Peer peer = new Peer();
        peer.start();
        peer.started.join();
        VerifiedConfig config = new VerifiedConfig();
        config.setServerId(42);
        // The URL uses the port chosen at bind time.
        config.getGateway().setWsUrl("ws://127.0.0.1:" + peer.getPort() + "/agent/ws");
        config.getGateway().setToken("a.b.c");
        LoggerCore logger = new LoggerCore(LoggerFactory.getLogger("test"), null, () -> null);
        // The handler fails "boom" with "it broke" and answers every other type ok with {"seen": n
        // or 0}; the last three arguments reappear in the AUTH payload.
        GatewayWebSocketClient client = new GatewayWebSocketClient(null, null, logger, config,
                (type, payload) -> type.equals("boom") ? CompletableFuture.failedFuture(new IllegalStateException("it broke"))
                        : CompletableFuture.completedFuture(GatewayCommandResult.ok(Map.of("seen", payload.getOrDefault("n", 0)))),
                "1.0.0", "neoforge", 2);
        try {
            // Before start, a request fails at once with "Gateway stopped" instead of waiting out
            // its timeout.
            assertEquals("Gateway stopped", message(client.sendRequest("echo", Map.of(), 1000)));
            client.start();
            client.waitForReady(5000).join();
            assertTrue(client.statusLine().startsWith("ws=ready"));
            // The peer only receives frames after HELLO, so the first one it recorded is the
            // client's AUTH.
            Map<String, Object> auth = peer.received.get(0);
            assertEquals(Map.of("token", "a.b.c", "server_id", 42, "plugin_version", "1.0.0", "plugin_platform", "neoforge",
                    "plugin_protocol_generation", 2), auth.get("payload"));

            assertEquals(Map.of("k", "v"), client.sendRequest("echo", Map.of("k", "v"), 2000).join());
            assertEquals("Not allowed", message(client.sendRequest("fail", Map.of(), 2000)));
            // The peer never answers "silent", so the 200 ms timeout fails it.
            assertEquals("Gateway request timeout", message(client.sendRequest("silent", Map.of(), 200)));
            // A one-way send completes without any reply; the peer is then polled until the frame
            // has arrived flagged one_way.
            client.sendOneWayRequest("note", Map.of(), 2000).join();
            Poll.await(() -> peer.received.stream().anyMatch(f -> "note".equals(f.get("type")) && Boolean.TRUE.equals(f.get("one_way"))));

            // Backend-pushed commands; each must come back as a CMD_RESULT under its own id.
            peer.send(Map.of("op", "CMD", "id", "c1", "type", "motd.set", "payload", Map.of("n", 3)));
            peer.send(Map.of("op", "CMD", "id", "c2", "type", "boom"));
            // Results may arrive in either order, so they are collected by id before checking.
            Poll.await(() -> peer.received.stream().filter(f -> "CMD_RESULT".equals(f.get("op"))).count() == 2);
            Map<Object, Object> results = new java.util.HashMap<>();
            peer.received.stream().filter(f -> "CMD_RESULT".equals(f.get("op"))).forEach(f -> results.put(f.get("id"), List.of(f.get("status"), f.get("payload"))));
            assertEquals(List.of("ok", Map.of("seen", 3)), results.get("c1"));
            // A failed handler future becomes an error result carrying only its message.
            assertEquals(List.of("error", Map.of("message", "it broke")), results.get("c2"));

            CompletableFuture<Map<String, Object>> pending = client.sendRequest("silent", Map.of(), 10_000);
            // Stable-ready waits for the connection to stay ready for 1500 ms, and it is requested
            // before the drop so the reconnect must satisfy it.
            CompletableFuture<Void> stable = client.waitForStableReady(20_000, 1500);
            // A server-side close fails the pending request with "Gateway disconnected" and keeps
            // stable-ready unfinished until the client is back.
            peer.getConnections().forEach(WebSocket::close);
            assertEquals("Gateway disconnected", message(pending));
            assertFalse(stable.isDone());
            client.waitForReady(10_000).join();
            stable.join();
            // A second AUTH proves the client did a fresh handshake after reconnecting.
            assertTrue(peer.received.stream().filter(f -> "AUTH".equals(f.get("op"))).count() >= 2);

            CompletableFuture<Map<String, Object>> cut = client.sendRequest("silent", Map.of(), 10_000);
            // Shutdown fails in-flight requests with "Gateway stopped"; later sends fail the same
            // way.
            client.shutdown();
            assertEquals("Gateway stopped", message(cut));
            assertEquals("ws=stopped", client.statusLine());
            assertEquals("Gateway stopped", message(client.sendMetrics(Map.of())));
        } finally {
            // Runs again after the shutdown above on the normal path, so repeat calls must be
            // harmless.
            client.shutdown();
            peer.stop(500);
        }
    }

    @Test
    void bStatsIsReadFromTheFirstReadableCandidateWithTheUuidHashed() throws Exception {
        // This path does not exist and must be skipped in favour of the next candidate.
        Path missing = dir.resolve("none/config.yml");
        Path present = dir.resolve("bStats/config.yml");
        Files.createDirectories(present.getParent());
        // The UUID is upper-case here, and logSentData holds a value that is not a boolean.
        Files.writeString(present, "# bStats\nenabled: true\nserverUuid: \"ABCD-1234\"\nlogFailedRequests: false\nlogSentData: maybe\n");
        BStatsSnapshot snapshot = BStatsConfigReader.readFromCandidates(List.of(missing, present));
        // SHA-256 of the lower-cased UUID, hex-encoded, so the reader must lower-case before
        // hashing; the raw UUID never appears in the snapshot.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("abcd-1234".getBytes(StandardCharsets.UTF_8)));
        assertEquals(new BStatsSnapshot(true, true, true, hash, false, null, null), snapshot);
        // With no readable candidate the reader gives the unavailable snapshot rather than
        // failing.
        assertEquals(BStatsSnapshot.unavailable(), BStatsConfigReader.readFromCandidates(List.of(missing)));
    }

    /** Polls without a game server. */
    static final class Poll {
        /**
         * Same idea as ModRun.await but with no server to tick: a 10-second deadline and 20 ms
         * sleeps, failing with "timed out".
         */
        static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10_000;
            while (!condition.getAsBoolean()) {
                assertTrue(System.currentTimeMillis() < deadline, "timed out");
                Thread.sleep(20);
            }
        }
    }
}
