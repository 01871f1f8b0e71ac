/*
 * Checks MagicUtils pieces that the mod's features depend on, without the full ModRun harness,
 * using a MinecraftServer built inside the test where one is needed. The tests are independent:
 * MsgFmt placeholder filling, MagicHttpClient against a local JDK HttpServer, Tasks.callOnMain
 * with and without a server, MagicRuntime close order, NeoForgePermissionBridge node registration
 * and op-level fallback, DiagnosticsService with a throwing check, and a source scan requiring
 * English text for every message key literal. The check helper builds a minimal DiagnosticCheck
 * whose suite is the first character of its id.
 */
package dev.ua.leavepulse.verified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ua.theroer.magicutils.bootstrap.MagicRuntime;
import dev.ua.theroer.magicutils.bootstrap.NeoForgeBootstrap;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticCheck;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticContext;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticResult;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticSeverity;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.platform.Tasks;
import dev.ua.theroer.magicutils.platform.neoforge.NeoForgePermissionBridge;
import dev.ua.theroer.magicutils.utils.MsgFmt;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Rules of the framework the jobs rest on: placeholders, the HTTP error contract, work handed to
 * the server thread, the runtime's close order, permission fallbacks, guarded diagnostics, and an
 * English text for every key.
 */
class FrameworkRulesTest {
    @TempDir
    Path dir;

    @Test
    void namedPlaceholdersEscapeValuesOnly() {
        // The escaper turns the value <red>Bob into \<red>Bob while the template's own <b> tags
        // stay, and {missing} has no value so it is kept as written.
        assertEquals("<b>Hi \\<red>Bob</b>, {missing}", MsgFmt.apply("<b>Hi {name}</b>, {missing}",
                MiniMessage.miniMessage()::escapeTags, "name", "<red>Bob"));
        // The null value for a renders as empty, and the lone trailing key is dropped.
        assertEquals("a= b=x", MsgFmt.apply("a={a} b={b}", "a", null, "b", "x", "trailing"));
        // Inserted text is not scanned again, so a value that looks like a placeholder goes in
        // literally and causes no loop.
        assertEquals("{a}{a}", MsgFmt.apply("{a}{a}", Map.of("a", "{a}")));
    }

    @Test
    void httpClientReadsUrlAndTokenPerCallAndFailsTypedCallsOnErrors() throws Exception {
        List<String> auth = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back into base below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text null, which the final assertion
            // expects for the first request.
            auth.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/ok") ? "{\"value\":7,\"extra\":1}" : path.equals("/empty") ? "" : "{\"title\":\"nope\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, as used for /empty. Any path
            // other than /ok and /empty gets 503 with a JSON title.
            exchange.sendResponseHeaders(path.equals("/ok") || path.equals("/empty") ? 200 : 503, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AtomicReference<String> token = new AtomicReference<>("");
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Base URL and token are suppliers read on each call, so changing token changes the
            // header without rebuilding the client; the first request, made with the empty token,
            // sends no Authorization header.
            MagicHttpClient client = MagicHttpClient.builder(null, null).baseUrl(() -> base).bearerToken(token::get).build();
            assertEquals(7, client.getJsonAsync("/ok", JsonNode.class).join().get("value").asInt());
            token.set("t1");
            // A path without a leading slash goes to the same server, and an empty 200 body gives
            // null instead of an error.
            assertNull(client.postJsonAsync("empty", Map.of(), JsonNode.class).join());
            // The typed call fails its future on 503 with a message starting with HTTP 503.
            CompletionException failed = assertThrows(CompletionException.class, () -> client.getJsonAsync("/down", JsonNode.class).join());
            assertTrue(failed.getCause().getMessage().startsWith("HTTP 503"), failed.getCause().getMessage());
            // The untyped post completes normally and exposes the status, so a 503 is only an
            // error for typed calls.
            assertEquals(503, client.postJsonAsync("/down", Map.of("a", 1)).join().statusCode());
            // Four requests were made: the first with the empty token, the other three after t1
            // was set.
            assertEquals(List.of("null", "Bearer t1", "Bearer t1", "Bearer t1"), auth);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void workForTheServerThreadFailsInsteadOfThrowingWithoutAServer() throws Exception {
        // Both without a platform and with a platform whose server supplier returns null,
        // callOnMain gives a failed future instead of throwing.
        assertTrue(Tasks.callOnMain(null, () -> 1).isCompletedExceptionally());
        NeoForgeBootstrap.RuntimeResult result = NeoForgeBootstrap.forMod("test-mod", () -> null).configDir(dir).buildRuntime();
        assertTrue(Tasks.callOnMain(result.platform(), () -> 1).isCompletedExceptionally());

        MinecraftServer server = new MinecraftServer(new Commands(), 5, line -> { });
        NeoForgeBootstrap.RuntimeResult running = NeoForgeBootstrap.forMod("test-mod", () -> server).configDir(dir).buildRuntime();
        // The call is made from a pool thread, and the future it returns stays pending until the
        // server drains its task queue.
        CompletableFuture<String> offThread = CompletableFuture.supplyAsync(() -> Tasks.callOnMain(running.platform(), () -> Thread.currentThread().getName())).join();
        assertFalse(offThread.isDone());
        server.runPendingTasks();
        // The test thread drains the queue, so the task reports this thread's name, showing the
        // work ran where the queue was drained and not on the calling thread.
        assertEquals(Thread.currentThread().getName(), offThread.join());
    }

    @Test
    void runtimeClosesLastRegisteredFirstAndGoesOnAfterAFailure() {
        MagicRuntime runtime = NeoForgeBootstrap.forMod("test-mod", () -> null).configDir(dir).buildRuntime().runtime();
        List<String> closed = new ArrayList<>();
        runtime.manage("first", () -> closed.add("first"));
        // A closer that throws must not stop the ones registered before it from running.
        runtime.manage("broken", () -> {
            throw new IllegalStateException("boom");
        });
        MagicRuntime.Resource<String> resource = runtime.resource("value", "v");
        runtime.onClose("last", () -> closed.add("last"));
        assertEquals("v", resource.require());
        runtime.close();
        // The second close changes nothing, so each closer runs once.
        runtime.close();
        // Closers run in reverse registration order: broken threw, and the value resource adds no
        // entry.
        assertEquals(List.of("last", "first"), closed);
        // Once the runtime is closed, require on its resources throws.
        assertThrows(IllegalStateException.class, resource::require);
    }

    @Test
    void permissionNodesKeepOneNodePerNameAndFallBackToTheOpLevel() throws Exception {
        // Starts the event bus so the gather event fired by initializePermissionAPI reaches the
        // listener added below.
        NeoForge.EVENT_BUS.start();
        NeoForgePermissionBridge.register("test.admin", 2);
        // Registering the same name again leaves one node, and the checks below show that the
        // later level, 4, is the one used.
        NeoForgePermissionBridge.register("test.admin", 4);
        NeoForge.EVENT_BUS.addListener(PermissionGatherEvent.Nodes.class, NeoForgePermissionBridge::addRegisteredNodes);
        PermissionAPI.initializePermissionAPI();
        assertEquals(1, PermissionAPI.getRegisteredNodes().size());

        MinecraftServer server = new MinecraftServer(new Commands(), 5, line -> { });
        ServerPlayer op2 = new ServerPlayer(server, java.util.UUID.randomUUID(), "Two", 2);
        ServerPlayer op4 = new ServerPlayer(server, java.util.UUID.randomUUID(), "Four", 4);
        // For a registered node, the registered level decides and the fallback argument is
        // ignored: a level-2 player fails and a level-4 player passes against the node at 4.
        assertFalse(NeoForgePermissionBridge.hasPermission(op2, "test.admin", 0));
        assertTrue(NeoForgePermissionBridge.hasPermission(op4, "test.admin", 0));
        // For an unknown node the fallback applies: a level-2 player passes at 2 and fails at 3.
        assertTrue(NeoForgePermissionBridge.hasPermission(op2, "test.unknown", 2));
        assertFalse(NeoForgePermissionBridge.hasPermission(op2, "test.unknown", 3));
        // A command source is accepted too, and the server's own source passes at level 4.
        assertTrue(NeoForgePermissionBridge.hasPermission(server.createCommandSourceStack(), "test.admin", 4));
    }

    @Test
    void diagnosticsTurnAThrowingCheckIntoAFailure() {
        DiagnosticsService service = new DiagnosticsService();
        service.registry().register(check("a.broken", () -> {
            throw new IllegalStateException("exploded");
        }));
        service.registry().register(check("a.fine", () -> DiagnosticResult.ok("a.fine", "a", DiagnosticSeverity.INFO, "fine", Map.of())));
        service.registry().register(check("b.other", () -> DiagnosticResult.ok("b.other", "b", DiagnosticSeverity.INFO, "fine", Map.of())));
        // Only suite a runs, so b.other is absent, and the results follow registration order.
        List<DiagnosticResult> results = service.run("a").join();
        // The throwing check becomes a FAIL result instead of failing the whole future.
        assertEquals(List.of(DiagnosticResult.Status.FAIL, DiagnosticResult.Status.OK), results.stream().map(DiagnosticResult::status).toList());
        // The exception's message is carried into the result.
        assertTrue(results.get(0).message().contains("exploded"));
        service.close();
    }

    @Test
    void everyMessageKeyInTheSourcesHasAnEnglishText() throws Exception {
        Set<String> keys = new TreeSet<>();
        // Collects string literals of keys under the five prefixes; the last character class
        // rejects a literal ending in a dot, so a bare prefix is not taken as a key.
        Pattern literal = Pattern.compile("\"(leavepulse\\.(?:command|error|word|default|placeholder)\\.[a-z0-9_.]*[a-z0-9_])\"");
        // The basedir system property locates the project, and the fallback path depends on the
        // working directory.
        try (Stream<Path> files = Files.walk(Path.of(System.getProperty("basedir", "../.."), "src/main/java"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).toList()) {
                Matcher matcher = literal.matcher(Files.readString(file));
                while (matcher.find()) {
                    keys.add(matcher.group(1));
                }
            }
        }
        // Keys built at runtime by joining a prefix with a code cannot be found by the scan, so
        // they are added here by name.
        for (String code : List.of("expired_code", "invalid_code", "uuid_mismatch", "already_linked", "server_not_configured",
                "conflict_requires_review", "rebind_requires_review")) {
            keys.add("leavepulse.command.leavepulse.verify.error." + code);
        }
        for (String status : List.of("pending", "approved", "denied", "revision")) {
            keys.add("leavepulse.command.whitelist.status." + status);
        }
        keys.add("leavepulse.command.maintenance.enable.success.updated");
        // The English file is read as one flat map, so each key must be a single top-level dotted
        // entry.
        Map<String, Object> english = new Yaml().load(getClass().getClassLoader().getResourceAsStream("lang/leavepulse/en.yml"));
        // Guards against a scan that quietly finds almost nothing, as with a wrong basedir.
        assertTrue(keys.size() > 190, "keys found: " + keys.size());
        // A key counts as missing when it is absent, not a string, or blank.
        List<String> missing = keys.stream().filter(key -> !(english.get(key) instanceof String text) || text.isBlank()).toList();
        assertEquals(List.of(), missing);
    }

    /**
     * The suite is the id's first character, which the run("a") filter above relies on.
     */
    private static DiagnosticCheck check(String id, java.util.function.Supplier<DiagnosticResult> body) {
        return new DiagnosticCheck() {
            public String id() {
                return id;
            }

            public String suite() {
                return id.substring(0, 1);
            }

            public String description() {
                return id;
            }

            public DiagnosticSeverity severity() {
                return DiagnosticSeverity.INFO;
            }

            public CompletionStage<DiagnosticResult> run(DiagnosticContext context) {
                // body is called inside run, so a throwing body throws from run itself and not
                // from a returned future.
                return CompletableFuture.completedFuture(body.get());
            }
        };
    }
}
