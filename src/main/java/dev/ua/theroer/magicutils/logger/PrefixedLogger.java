/*
 * Adapts the PrefixedLoggerMethods hooks onto LoggerCore and puts this logger's prefix and a space
 * before every message that is not a Throwable. Console sends use target CONSOLE, player sends use
 * CHAT with the players wrapped as audiences, and a broadcast uses BOTH with every online
 * audience.
 */
package dev.ua.theroer.magicutils.logger;

import dev.ua.theroer.magicutils.platform.neoforge.NeoForgePlayerAudience;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * A logger that puts its own prefix before every message and hands it to a {@link LoggerCore}.
 */
public class PrefixedLogger extends PrefixedLoggerMethods {
    private final LoggerCore core;
    private final String prefix;

    public PrefixedLogger(LoggerCore core, String prefix) {
        this.core = core;
        this.prefix = prefix;
    }

    private Object prefixed(Object msg) {
        // Throwables pass through unchanged so that LoggerCore can still render their stack trace;
        // the prefix "[Shop]" and the message "hi" give "[Shop] hi".
        return msg instanceof Throwable ? msg : prefix + " " + msg;
    }

    @Override
    protected void send(LogLevel level, Object msg) {
        core.log(level, prefixed(msg), true, LogTarget.CONSOLE, null);
    }

    @Override
    protected void send(LogLevel level, Object msg, ServerPlayer player) {
        sendToPlayers(level, msg, player != null ? List.of(player) : null);
    }

    @Override
    protected void send(LogLevel level, Object msg, ServerPlayer player, boolean broadcast) {
        if (broadcast) {
            // A broadcast goes to the console and to everyone online; the player argument is
            // ignored.
            core.log(level, prefixed(msg), true, LogTarget.BOTH, core.onlineAudiences());
        } else {
            send(level, msg, player);
        }
    }

    @Override
    protected void sendToConsole(LogLevel level, Object msg) {
        core.log(level, prefixed(msg), true, LogTarget.CONSOLE, null);
    }

    @Override
    protected void sendToPlayers(LogLevel level, Object msg, Collection<? extends ServerPlayer> players) {
        core.log(level, prefixed(msg), true, LogTarget.CHAT, NeoForgePlayerAudience.wrap(players));
    }
}
