/*
 * Drives one mod instance through its whole life as a single ordered scenario. One ModRun is made
 * before all tests and closed after them, and it is shared by ten tests that run by their @Order
 * numbers. Each test therefore leans on the state the earlier ones leave: orders 5 to 9 rely on
 * the link made in order 4, and the stop in order 10 has to stay last. Tests act through console
 * commands, joined players and the run's backend, then check printed lines, the config file on
 * disk and what the backend recorded.
 */
package dev.ua.leavepulse.verified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server jobs on one server: start, permissions, link, status, send, reload, enroll, help
 * and diagnostics, the gateway connection, and stop.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartAndLinkTest {
    /**
     * Static, so the one temporary directory serves the whole class; it is the root handed to the
     * shared ModRun.
     */
    @TempDir
    static Path root;
    /**
     * Receives everything written to standard error once start() redirects it; only the first test
     * reads it, to find the enable message.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private ModRun run;

    @BeforeAll
    void start() throws Exception {
        // Redirected before the ModRun is created so that messages printed while the mod starts
        // land in the buffer; autoflush pushes each println through at once.
        System.setErr(new PrintStream(log, true));
        // PER_CLASS lets this non-static @BeforeAll method set an instance field that every test
        // then uses.
        run = new ModRun(root, false, false, Map.of());
    }

    @AfterAll
    void stop() throws Exception {
        // Runs after order 10 has already stopped the run.
        run.close();
    }

    @Test
    @Order(1)
    void startWritesTheCommentedConfigAndEnablesTheMod() throws Exception {
        String config = Files.readString(run.configFile());
        // Each section name is looked for right after a newline, so it must open a line;
        // join_notify, with two leading spaces, must sit nested one level under another section.
        for (String section : List.of("ingest:", "game_auth:", "gateway:", "telemetry:", "whitelist:", "maintenance:",
                "backend_relay:", "auto_update:", "linking:", "  join_notify:", "environment:")) {
            assertTrue(config.contains("\n" + section), section);
        }
        assertTrue(config.startsWith("# LeavePulse Agent configuration"));
        // Also pins that the explaining comment is on the line directly above the key and that the
        // written default is 8.
        assertTrue(config.contains("# Debounce interval for player event sends (minimum: 8 seconds)\n  event_min_interval_seconds: 8"));
        assertTrue(log.toString().contains("LeavePulseAgent enabled."));
    }

    @Test
    @Order(2)
    void permissionNodesAreGatheredOnceAndGuardAdminCommands() throws Exception {
        // The start's gathering, and a second one as on the next server start: each node once.
        PermissionGatherEvent.Nodes again = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        for (Collection<PermissionNode<?>> gathered : List.of(PermissionAPI.getRegisteredNodes(), again.getNodes())) {
            List<String> names = gathered.stream().map(PermissionNode::getNodeName).toList();
            for (String node : List.of("leavepulse.admin", "leavepulse.maintenance.bypass", "leavepulse.whitelist.bypass",
                    "leavepulse.whitelist.notify", "leavepulse.auth.bypass")) {
                // A count of exactly one fails both when a node is absent (0) and when gathering
                // again registers it a second time (2).
                assertEquals(1, names.stream().filter(node::equals).count(), node);
            }
        }

        ServerPlayer guest = run.join("Guest", false);
        ServerPlayer admin = run.join("Admin", true);
        // The same command from both players: only the player joined with true gets the status
        // header, the other gets the permission refusal.
        run.host.command(guest, "leavepulse status");
        run.host.command(admin, "leavepulse status");
        assertTrue(ModRun.told(guest, "You do not have permission to use /leavepulse"));
        assertTrue(ModRun.told(admin, "LeavePulse status"));
    }

    @Test
    @Order(3)
    void sendBeforeLinkingFailsWithATranslatedReason() throws Exception {
        run.console("leavepulse send");
        run.await(() -> run.saw("Sending failed:"));
        // Either reason counts as a pass; if neither shows up, all printed lines become the
        // failure message.
        assertTrue(run.saw("Sending failed: Reporter not initialized") || run.saw("Sending failed: server_id is not configured"),
                String.join("\n", run.lines()));
    }

    @Test
    @Order(4)
    void linkingVerifiesTheTokenSavesItAndConnectsTheGateway() throws Exception {
        run.console("leavepulse connect");
        // The usage line is asserted straight away, while the replies to an actual code are
        // awaited.
        assertTrue(run.saw("Usage: /leavepulse connect <code> [confirm]"));
        run.console("leavepulse connect NOT-A-CODE");
        run.await(() -> run.saw("Linking failed:"));

        // run.link() performs a real link; afterwards the saved config must no longer carry
        // server_id 0 and must hold a quoted token value.
        run.link();
        String config = Files.readString(run.configFile());
        assertFalse(config.contains("server_id: 0\n"));
        assertTrue(config.contains("token: \"ey"));
        assertTrue(run.saw("Linked as server"));
        assertTrue(run.saw(", environment "));

        // A fresh code while already linked must not relink but ask for the confirm argument.
        run.console("leavepulse connect " + run.backend.issueLinkCode());
        run.await(() -> run.saw("is already linked"));
        assertTrue(run.saw("confirm to link it again"));
    }

    @Test
    @Order(5)
    void statusAndSendShowTheLinkedGateway() throws Exception {
        run.console("leavepulse");
        assertTrue(run.saw("|- Transport: gateway"));
        assertTrue(run.saw("|- Gateway: ready session="));
        assertTrue(run.saw("`- Environment: ingress/standalone standalone java"));
        // The count is taken before sending so the await needs a metric that arrived after this
        // send, not one from earlier.
        int before = run.backend.metrics().size();
        run.console("leavepulse send");
        run.await(() -> run.saw("Metrics sent, accepted 1.") && run.backend.metrics().size() > before);
    }

    @Test
    @Order(6)
    void enrollStoresTheEnvironment() throws Exception {
        run.console("leavepulse enroll");
        run.await(() -> run.saw("enrolled (active), key env-"));
        assertTrue(Files.readString(run.configFile()).contains("active_key_id: \"env-"));
    }

    @Test
    @Order(7)
    void reloadAppliesAHandEditedValue() throws Exception {
        // Written through a relative path, so the file lands in the JVM's working directory; the
        // first four bytes are the PNG signature, followed by three filler bytes.
        Files.write(Path.of("server-icon.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // Turns the favicon on and sets the interval to 9, above the minimum of 8 stated in the
        // written config.
        run.writeConfig(Map.of("ingest.include_favicon", true, "gateway.event_min_interval_seconds", 9));
        run.console("leavepulse reload");
        run.await(() -> run.saw("Configuration reloaded."));
        // Sending waits until the backend again reports the agent connected.
        run.await(run.backend::agentConnected);
        int before = run.backend.metrics().size();
        run.console("leavepulse send");
        run.await(() -> run.backend.metrics().size() > before);
        // The newest metric must carry the favicon as a non-blank string; the failure message
        // shows what arrived instead.
        Object favicon = run.backend.metrics().get(run.backend.metrics().size() - 1).get("favicon");
        assertTrue(favicon instanceof String text && !text.isBlank(), "favicon: " + favicon);
    }

    @Test
    @Order(8)
    void helpAndDiagnosticsListWhatTheyCover() throws Exception {
        run.console("leavepulse help");
        assertTrue(run.saw("/leavepulse connect <code> [confirm]"));
        // Limits diagnostics to the leavepulse.gateway checks, which here must come to exactly
        // two, both OK.
        run.console("leavepulse diagnostics leavepulse.gateway");
        run.await(() -> run.saw("checks:"));
        assertTrue(run.saw("[OK] leavepulse.gateway.client"));
        assertTrue(run.saw("2 checks: 2 ok, 0 warnings, 0 failed, 0 skipped."));
        // An unknown sub-command is answered by its name.
        run.console("leavepulse nonsense");
        assertTrue(run.saw("Unknown sub-command nonsense of /leavepulse."));
    }

    @Test
    @Order(9)
    void theGatewayReconnectsAndAnswersTheStateRequest() throws Exception {
        // The backend goes offline and back with no command from the test, so a new connection
        // shows the agent reconnects on its own.
        run.backend.setOffline(true);
        run.await(() -> !run.backend.agentConnected());
        run.backend.setOffline(false);
        run.await(run.backend::agentConnected);
        int before = run.backend.metrics().size();
        // run.cmd sends a state.request; both status fields of the reply are checked, and a new
        // metric must then have reached the backend.
        Map<String, Object> result = run.cmd("state.request", Map.of());
        assertEquals("ok", result.get("_status"));
        assertEquals("state_sent", result.get("status"));
        assertTrue(run.backend.metrics().size() > before);
    }

    @Test
    @Order(10)
    void stopClosesTheGatewayAfterThePowerOffNotice() throws Exception {
        run.stop();
        // 1000 is the WebSocket normal-closure code, so the agent closed the gateway with reason
        // shutdown instead of just dropping it.
        run.await(() -> run.backendLines.contains("[ws] agent disconnected 1000 shutdown"));
        assertTrue(run.backend.requests().stream().anyMatch(request -> "power_off".equals(request.get("event_type"))));
    }
}
