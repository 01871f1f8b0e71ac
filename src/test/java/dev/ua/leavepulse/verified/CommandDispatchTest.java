/*
 * Drives a mod instance through the ModRun harness with console and player command lines and
 * checks the replies. The console part covers the short names maint and lpa, an upper-case enum
 * argument, an extra word refused with usage text, and a quoted message whose unquoted tail is
 * kept. A joined player is then refused either by the command tree or by the mod's own permission
 * message. The suggest helper checks tab completion for both the console and the player.
 */
package dev.ua.leavepulse.verified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.suggestion.Suggestion;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How typed lines reach the mod's command methods: aliases, sub-commands, enums in any case,
 * extra or missing arguments, permissions and suggestions.
 */
class CommandDispatchTest {
    @TempDir
    Path root;

    /**
     * Parses the partial line against the live Brigadier dispatcher as the given source and keeps
     * only the suggested texts; join blocks until the suggestion future completes.
     */
    private static List<String> suggest(ModRun run, CommandSourceStack source, String line) {
        var dispatcher = run.host.server().getCommands().getDispatcher();
        return dispatcher.getCompletionSuggestions(dispatcher.parse(line, source)).join().getList().stream().map(Suggestion::getText).toList();
    }

    @Test
    void linesReachTheRightHandlerOrAreRefused() throws Exception {
        try (ModRun run = new ModRun(root, false, false, Map.of())) {
            run.console("maint status");
            assertTrue(run.saw("|- Enabled: no"));
            run.console("lpa update CHECK");
            // await is used instead of saw because this reply only appears after the command call
            // has returned.
            run.await(() -> run.saw("State: disabled"));
            run.console("maintenance off now");
            assertTrue(run.saw("Usage: /maintenance off"));
            run.console("maintenance on \"Back soon\" later");
            // The echoed message keeps both the quotes and the trailing word, so everything after
            // on is taken as written.
            run.await(() -> run.saw("Message: \"Back soon\" later"));
            run.console("maintenance off");

            ServerPlayer guest = run.join("Guest", false);
            run.host.command(guest, "maintenance status");
            // This player cannot see maintenance at all, so the tree reports it unknown, while
            // leavepulse is visible but refused by the mod.
            assertTrue(ModRun.told(guest, "Unknown or incomplete command"));
            run.host.command(guest, "leavepulse send");
            assertTrue(ModRun.told(guest, "You do not have permission to use /leavepulse"));
            // Shows that the refused send never reached its handler.
            assertFalse(run.saw("Sending metrics..."));

            CommandSourceStack console = run.host.server().createCommandSourceStack();
            assertTrue(suggest(run, console, "leavepulse up").contains("update"));
            assertEquals(List.of("check"), suggest(run, console, "leavepulse update ch"));
            assertEquals(List.of("pending", "approved", "denied", "revision"), suggest(run, console, "wl list "));
            // For this player, only verify and help are offered under leavepulse, in this order.
            assertEquals(List.of("verify", "help"), suggest(run, guest.createCommandSourceStack(), "leavepulse "));
        }
    }
}
