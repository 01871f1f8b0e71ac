/*
 * Drives one linked server through a single scenario with PIN login on and a six-second login
 * timeout. A player who has not registered or logged in has chat dropped, other commands ignored
 * and attacks refused, until /register or /login succeeds. A changed PIN replaces the old one.
 * Rejoining from the exact IPv6 address that registered skips the prompt, and an idle player is
 * kicked. After a reload that rebuilds the gateway client, players are still prompted, and with
 * the backend offline a new player stays restricted. Each step relies on what earlier steps left
 * behind, such as Pat's PIN, so the steps cannot be reordered freely.
 */
package dev.ua.leavepulse.verified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PIN login gates chat, commands and interactions until the player registers or logs in,
 * also after a reload that rebuilds the gateway client, and while the gateway is down.
 */
class GameAuthTest {
    @TempDir
    Path root;

    @Test
    void playersRegisterLogInAndAreKickedWhenTheyWaitTooLong() throws Exception {
        // No other mods, already linked, and a six-second login timeout, which the idle player Ivy
        // depends on further down.
        try (ModRun run = new ModRun(root, false, true, Map.of("game_auth.enabled", true, "game_auth.kick_on_timeout_seconds", 6))) {
            run.await(run.backend::agentConnected);
            ServerPlayer pat = run.host.join("Pat", false, false, "10.0.0.7");
            run.await(() -> ModRun.told(pat, "Please register with /register <pin>."));
            run.host.chat(pat, "hello?");
            assertFalse(run.saw("<Pat> hello?"));
            // A restricted player's non-auth command must not run at all, so the "Verifying..."
            // reply never comes.
            run.host.command(pat, "leavepulse verify ABC");
            assertFalse(ModRun.told(pat, "Verifying..."));
            // attack reports whether the interaction went through; it is refused while the player
            // is not logged in.
            assertFalse(run.host.attack(pat));

            run.host.command(pat, "register 1234");
            run.await(() -> ModRun.told(pat, "You are logged in."));
            run.host.chat(pat, "hello!");
            assertTrue(run.saw("<Pat> hello!"));
            // Old PIN first, then new; from here on 1234 is wrong, which the login from the other
            // address checks.
            run.host.command(pat, "changepin 1234 9876");
            run.await(() -> ModRun.told(pat, "Your PIN has been changed."));
            run.host.quit(pat);

            // Same name from a different IPv4 address is not let in automatically and is asked to
            // log in rather than register.
            ServerPlayer elsewhere = run.host.join("Pat", false, false, "10.0.0.8");
            run.await(() -> ModRun.told(elsewhere, "Please log in with /login <pin>."));
            run.host.command(elsewhere, "login 1234");
            run.await(() -> ModRun.told(elsewhere, "Wrong PIN"));
            run.host.command(elsewhere, "login 9876");
            run.await(() -> ModRun.told(elsewhere, "You are logged in."));
            assertTrue(run.host.attack(elsewhere));
            run.host.quit(elsewhere);

            // IPv6: the whole address is checked, so the address that registered is trusted again.
            ServerPlayer vic = run.host.join("Vic", false, false, "2001:db8::7");
            run.await(() -> ModRun.told(vic, "Please register with /register <pin>."));
            run.host.command(vic, "register 4321");
            run.await(() -> ModRun.told(vic, "You are logged in."));
            run.host.quit(vic);
            ServerPlayer vicAgain = run.host.join("Vic", false, false, "2001:db8::7");
            // No /login is sent here, so the attack only succeeds if the matching full IPv6
            // address was trusted on join.
            run.await(() -> run.host.attack(vicAgain));
            run.host.quit(vicAgain);

            ServerPlayer idle = run.host.join("Ivy", false, false, "10.0.0.9");
            // Ivy never registers, so the six-second timeout disconnects her with the reason
            // checked below.
            run.await(idle::hasDisconnected);
            assertEquals("You did not log in in time.", idle.connection.getDisconnectReason().getString());

            // A reload that rebuilds the gateway client: players are still asked to register.
            int samples = run.backend.metrics().size();
            run.writeConfig(Map.of("gateway.event_min_interval_seconds", 9));
            run.console("leavepulse reload");
            run.await(() -> run.saw("Configuration reloaded.") && run.backend.metrics().size() > samples);
            ServerPlayer uma = run.host.join("Uma", false, false, "10.0.0.10");
            run.await(() -> ModRun.told(uma, "Please register with /register <pin>."));
            assertFalse(run.host.attack(uma));

            // With the gateway down the check fails, and the player stays restricted.
            run.backend.setOffline(true);
            // Status is asked again on each poll until the client has noticed the drop and reports
            // reconnecting.
            run.await(() -> {
                run.console("leavepulse status");
                return run.saw("Gateway: reconnecting");
            });
            ServerPlayer olga = run.host.join("Olga", false, false, "10.0.0.11");
            // Checked straight after joining with no wait: the restriction holds even though the
            // check cannot reach the gateway.
            assertFalse(run.host.attack(olga));
            run.host.chat(olga, "hello?");
            assertFalse(run.saw("<Olga> hello?"));
        }
    }
}
