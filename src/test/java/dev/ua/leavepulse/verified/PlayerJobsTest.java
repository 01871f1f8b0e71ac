/*
 * Exercises the player-facing jobs on one linked server that runs with the other mods present. One
 * ModRun is created before all tests and closed after them; the per-class instance and static
 * folder keep it shared. Tests run in @Order because later ones read state that earlier ones
 * leave. The bridge config pushed in setup shapes the chat test. Carol's approved application is
 * the whitelist the enforcement test relies on. Backend whitelist.config request counts keep
 * rising across tests, so each threshold assumes the earlier syncs happened. Most checks go
 * through console lines, messages a player received, backend requests or the payloads of
 * backend-pushed commands.
 */
package dev.ua.leavepulse.verified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ua.theroer.magicutils.placeholders.MagicPlaceholders;
import dev.ua.theroer.magicutils.platform.neoforge.NeoForgePlayerAudience;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Host;

/**
 * The player-facing jobs on one linked server with the other mods' stand-ins: verification,
 * stats and placeholders, maintenance, whitelist, chat bridge, lifecycle relay, backend commands
 * and team roles.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerJobsTest {
    /**
     * Static so the single folder outlives each test method and matches the one shared ModRun.
     */
    @TempDir
    static Path root;
    /**
     * Created in start and closed in stop; every test uses this same server.
     */
    private ModRun run;

    @BeforeAll
    void start() throws Exception {
        // A blank MOTD, which maintenance must give back as it was.
        Files.writeString(root.resolve("server.properties"), "motd=\n");
        // Other mods present, already linked, and the join notice sent with no delay, so Bob sees
        // "not verified yet" promptly.
        run = new ModRun(root, true, true, Map.of("linking.join_notify.enabled", true, "linking.join_notify.delay_seconds", 0));
        run.await(run.backend::agentConnected);
        run.console("leavepulse enroll");
        run.await(() -> run.saw("enrolled (active)"));
        // Pushed as a backend command: both directions on, plain Discord format used in the chat
        // test, only join and leave events relayed, and a contains filter that blocks "badword"
        // with "Mind your words".
        run.cmd("agent.cmd.bridge.config", Map.of(
                "enabled", true, "mc_to_discord_enabled", true, "discord_to_mc_enabled", true,
                "discord_to_mc_mode", "plain", "discord_to_mc_plain_format", "[Discord] {author_name}: {content}",
                "mc_to_discord_events", List.of("player_join", "player_leave"),
                "minecraft_chat_filter", Map.of("enabled", true, "mode", "contains", "block_message", "Mind your words",
                        "patterns", List.of("badword"))));
    }

    @AfterAll
    void stop() throws Exception {
        // Stops the server first, then the backend.
        run.close();
    }

    @Test
    @Order(1)
    void verifiedPlayerGetsBadgeStatsAndPlaceholders() throws Exception {
        ServerPlayer bob = run.join("Bob", false);
        run.await(() -> ModRun.told(bob, "your account is not verified yet"));
        // A missing code is answered right away, so this is asserted without waiting.
        run.host.command(bob, "leavepulse verify");
        assertTrue(ModRun.told(bob, "Usage: /leavepulse verify <code>"));
        run.host.command(bob, "leavepulse verify WRONG1");
        run.await(() -> ModRun.told(bob, "This code is not valid."));
        // A code the backend issued for Bob, unlike WRONG1 just above.
        run.host.command(bob, "leavepulse verify " + run.backend.issueChallenge("Bob"));
        run.await(() -> ModRun.told(bob, "Bob is now verified in this project."));

        run.host.quit(bob);
        // After rejoining, placeholders are resolved against the new player object.
        ServerPlayer again = run.join("Bob", false);
        NeoForgePlayerAudience viewer = new NeoForgePlayerAudience(again);
        run.await(() -> "Verified (project)".equals(MagicPlaceholders.resolve("leavepulse_verified_badge", viewer)));
        assertEquals("possession_proven", MagicPlaceholders.resolve("leavepulse_verified_proof_state", viewer));
        assertNotNull(MagicPlaceholders.resolve("leavepulse_project_hms", viewer));
        // An unknown key resolves to null, not to an empty string.
        assertEquals(null, MagicPlaceholders.resolve("leavepulse_no_such_key", viewer));
        // By name, for a viewer that is not Bob.
        run.await(() -> "Verified (project)".equals(MagicPlaceholders.resolve("leavepulse_verified_badge:Bob", null)));
        // Bob leaves so the later player counts are not affected.
        run.host.quit(again);
    }

    @Test
    @Order(2)
    void maintenanceKicksBlocksJoinsAndRestoresTheMotd() throws Exception {
        ServerPlayer steve = run.join("Steve", false);
        // Alex is an operator and Steve is not; maintenance kicks only Steve, hence "1 players
        // kicked".
        ServerPlayer alex = run.join("Alex", true);
        run.console("maintenance on Back in ten minutes");
        run.await(() -> run.saw("Maintenance is on, 1 players kicked."));
        assertEquals("Back in ten minutes", steve.connection.getDisconnectReason().getString());
        assertFalse(alex.hasDisconnected());
        // While maintenance is on, its message also becomes the MOTD.
        assertEquals("Back in ten minutes", run.host.server().getMotd());

        // A player joining during maintenance is disconnected with the same message.
        ServerPlayer late = run.join("Dana", false);
        assertEquals("Back in ten minutes", late.connection.getDisconnectReason().getString());
        run.console("maintenance status");
        assertTrue(run.saw("|- Enabled: yes"));

        // The backend-side status command agrees with the console.
        Map<String, Object> status = run.cmd("maintenance.status", Map.of());
        assertEquals(true, status.get("enabled"));
        run.console("maintenance off");
        run.await(() -> run.saw("Maintenance is off."));
        // The blank MOTD from server.properties comes back as the empty string, not as the
        // maintenance text.
        assertEquals("", run.host.server().getMotd());

        // Only Alex, an operator, is online, so no player is affected even though the state
        // changed.
        Map<String, Object> remote = run.cmd("maintenance.set", Map.of("enabled", true, "message", "Remote work"));
        assertEquals(Map.of("enabled", true, "message", "Remote work", "affected_players", 0, "changed", true, "_status", "ok"), remote);
        // A MOTD set during maintenance does not show yet; it appears once maintenance is switched
        // off.
        run.cmd("motd.set", Map.of("motd", "New MOTD"));
        assertEquals("Remote work", run.host.server().getMotd());
        run.cmd("maintenance.set", Map.of("enabled", false));
        assertEquals("New MOTD", run.host.server().getMotd());
        run.host.quit(alex);
    }

    @Test
    @Order(3)
    void whitelistCommandsReachTheBackend() throws Exception {
        // The whitelist starts disabled on this server.
        run.console("wl");
        assertTrue(run.saw("The whitelist is not enabled."));
        // The returned application id is what the wl status commands below refer to.
        long id = run.backend.addApplication("Carol", Host.uuid("Carol").toString(), "I build castles");
        // Backend turns the whitelist on in kick mode; the sync command makes the mod fetch it.
        run.backend.setWhitelist(true, "kick");
        assertEquals("synced", run.cmd("whitelist.sync", Map.of()).get("status"));
        run.await(() -> run.requests("whitelist.config") >= 2);
        run.console("wl list");
        run.await(() -> run.saw("Applications: pending (page 1/1)") && run.saw("(Carol)"));
        run.console("wl find Carol");
        run.await(() -> run.saw("I build castles"));
        // Unknown status name, non-numeric id and a missing status are each rejected at once, so
        // no wait is needed.
        run.console("wl status " + id + " sideways");
        assertTrue(run.saw("Unknown status: sideways."));
        run.console("wl status 12x approved");
        assertTrue(run.saw("Use the application id to change its status."));
        run.console("wl status " + id);
        assertTrue(run.saw("Usage: /wl status <applicationId> <status> [reason]"));
        // Approving Carol here is what lets her join in the next test.
        run.console("wl status " + id + " approved");
        run.await(() -> run.saw("Application " + id + " approved."));

        // A whitelist file in the working folder holding Erin; the import must send her with the
        // given token.
        Files.writeString(Path.of("whitelist.json"), "[{\"uuid\":\"" + Host.uuid("Erin") + "\",\"name\":\"Erin\"}]");
        try {
            run.console("wl import T0KEN");
            run.await(() -> run.saw("Whitelist import finished"));
            // The import frame is written without a reply, so the backend may read it a moment later.
            run.await(() -> run.backend.metrics().stream().anyMatch(sample -> "whitelist.import".equals(sample.get("type"))
                    && "T0KEN".equals(sample.get("token")) && sample.get("entries").toString().contains("Erin")));
        } finally {
            // Removed so the file does not linger after the test.
            Files.deleteIfExists(Path.of("whitelist.json"));
        }
    }

    @Test
    @Order(4)
    void whitelistIsEnforcedInKickAndRestrictMode() throws Exception {
        // Waits for the config fetch that follows Carol's approval before anyone joins.
        run.await(() -> run.requests("whitelist.config") >= 3);
        ServerPlayer carol = run.join("Carol", false);
        ServerPlayer mallory = run.join("Mallory", false);
        assertFalse(carol.hasDisconnected());
        // Mallory is not on the whitelist, and kick mode disconnects her at join.
        assertEquals("You are not whitelisted on this server.", mallory.connection.getDisconnectReason().getString());

        // Removing an online entry kicks that player, so Carol is then disconnected.
        Map<String, Object> removal = run.cmd("whitelist.patch", Map.of("op", "remove",
                "entries", List.of(Map.of("minecraft_uuid", Host.uuid("Carol").toString(), "minecraft_nick", "Carol"))));
        assertEquals("patched", removal.get("status"));
        run.await(carol::hasDisconnected);
        // An unknown patch op comes back with error status.
        assertEquals("error", run.cmd("whitelist.patch", Map.of("op", "sideways", "entries", List.of(Map.of("minecraft_nick", "X")))).get("_status"));

        // In restrict mode a player who is not whitelisted stays online, but chat is dropped,
        // attack and use are refused, and the player is told why.
        run.backend.setWhitelist(true, "restrict");
        run.cmd("whitelist.sync", Map.of());
        run.await(() -> run.requests("whitelist.config") >= 4);
        ServerPlayer guest = run.join("Mallory", false);
        assertFalse(guest.hasDisconnected());
        run.host.chat(guest, "let me in");
        assertFalse(run.saw("<Mallory> let me in"));
        assertTrue(ModRun.told(guest, "You are not whitelisted. Chat and interactions are disabled."));
        assertFalse(run.host.attack(guest));
        assertFalse(run.host.use(guest));
        // Whitelist off again so the players joining in later tests are not blocked.
        run.backend.setWhitelist(false, "kick");
        run.cmd("whitelist.sync", Map.of());
        run.await(() -> run.requests("whitelist.config") >= 5);
        run.host.quit(guest);
    }

    @Test
    @Order(5)
    void chatBridgeRelaysBothWaysAndFilters() throws Exception {
        ServerPlayer ann = run.join("Ann", false);
        // Join and leave reach the backend because setup listed both events for relaying to
        // Discord.
        run.await(() -> run.backend.requests().stream().anyMatch(r -> "player_join".equals(r.get("event_type")) && "Ann".equals(r.get("player_name"))));
        run.host.chat(ann, "hello there");
        run.await(() -> run.backend.requests().stream().anyMatch(r -> "bridge.chat".equals(r.get("_type")) && "hello there".equals(r.get("message"))));
        // A filtered message is not broadcast, and its sender is told the block message.
        run.host.chat(ann, "a badword here");
        assertTrue(ModRun.told(ann, "Mind your words"));
        assertFalse(run.saw("<Ann> a badword here"));

        // Plain mode fills the setup format: author Eve and content "hi from discord" give
        // "[Discord] Eve: hi from discord".
        assertEquals("sent_plain", run.cmd("agent.cmd.bridge.discord_message", Map.of("author_name", "Eve", "content", "hi from discord")).get("status"));
        assertTrue(ModRun.told(ann, "[Discord] Eve: hi from discord"));
        run.host.quit(ann);
        run.await(() -> run.backend.requests().stream().anyMatch(r -> "player_leave".equals(r.get("event_type")) && "Ann".equals(r.get("player_name"))));
        // A metrics sample for the join event carries a total playtime value.
        assertTrue(run.backend.metrics().stream().anyMatch(sample -> sample.get("extra") instanceof Map<?, ?> extra
                && "player_join".equals(extra.get("event_type")) && extra.get("playtime_total_seconds") != null));
    }

    @Test
    @Order(6)
    void backendCommandsSetTheIconAndNotifyStaff() throws Exception {
        // Deleted first so the file checked below can only come from the download.
        Path icon = Path.of("server-icon.png");
        Files.deleteIfExists(icon);
        // The image is fetched from the backend URL and written as server-icon.png in the working
        // folder.
        assertEquals("server-icon.png", run.cmd("avatar.set", Map.of("url", run.backend.baseUrl() + "/avatar.png")).get("icon_path"));
        assertTrue(Files.size(icon) > 8);
        // A file: URL is answered with error status.
        assertEquals("error", run.cmd("avatar.set", Map.of("url", "file:///etc/passwd")).get("_status"));
        Files.delete(icon);

        ServerPlayer staff = run.join("Staff", true);
        // Staff is an operator and gets a note whose [View] part runs /wl find with the
        // application id.
        Map<String, Object> notified = run.cmd("whitelist.notify", Map.of("application_id", "7", "minecraft_nick", "Zed", "status", "approved"));
        assertEquals("notified", notified.get("status"));
        assertTrue(ModRun.told(staff, "Whitelist: Zed -> Approved"));
        Component note = staff.receivedMessages().stream().filter(message -> message.getString().contains("Whitelist: Zed")).findFirst().orElseThrow();
        ClickEvent view = note.getSiblings().stream().filter(part -> part.getString().equals("[View]")).findFirst().orElseThrow().getStyle().getClickEvent();
        assertEquals(ClickEvent.Action.RUN_COMMAND, view.getAction());
        assertEquals("/wl find 7", view.getValue());
        // An unknown command type gets the distinct "unsupported" status, not "error".
        assertEquals("unsupported", run.cmd("no.such.command", Map.of()).get("_status"));
        run.host.quit(staff);
    }

    @Test
    @Order(7)
    void teamRolesFollowLuckPerms() throws Exception {
        // Exactly one bootstrap request by this point.
        run.await(() -> run.requests("team.role.bootstrap") == 1);
        // Putting Rita in "builders" makes the mod send an active member update to the backend.
        run.host.group("Rita", "builders", true);
        run.await(() -> run.backend.requests().stream().anyMatch(r -> "team.role.member_update".equals(r.get("_type"))
                && "builders".equals(r.get("group_name")) && Boolean.TRUE.equals(r.get("active"))));

        // Asked as "Builders" yet still finds Rita, so the group name is matched regardless of
        // case.
        Map<String, Object> snapshot = run.cmd("agent.cmd.team.role.snapshot", Map.of("group_name", "Builders"));
        assertTrue(snapshot.get("members").toString().contains(Host.uuid("Rita").toString()), snapshot.toString());
        // Desired members are just Sam, so Sam is added and Rita removed: one each.
        Map<String, Object> reconcile = run.cmd("agent.cmd.team.role.reconcile", Map.of("group_name", "builders",
                "desired_minecraft_uuids", List.of(Host.uuid("Sam").toString())));
        assertEquals(1, reconcile.get("added"));
        assertEquals(1, reconcile.get("removed"));
        Map<String, Object> after = run.cmd("agent.cmd.team.role.snapshot", Map.of("group_name", "builders"));
        assertTrue(after.get("members").toString().contains(Host.uuid("Sam").toString()));
        assertFalse(after.get("members").toString().contains(Host.uuid("Rita").toString()));
        // Without group_name the snapshot comes back with error status.
        assertEquals("error", run.cmd("agent.cmd.team.role.snapshot", Map.of()).get("_status"));
    }
}
