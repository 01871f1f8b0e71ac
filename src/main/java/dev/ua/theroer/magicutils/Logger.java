/*
 * Routes each LoggerMethods level call to LoggerCore.log, with a target chosen by the overload:
 * console only, chat to the given players, or both console and every online audience. Every call
 * passes true as the third argument of log.
 */
package dev.ua.theroer.magicutils;

import dev.ua.theroer.magicutils.logger.LogLevel;
import dev.ua.theroer.magicutils.logger.LogTarget;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.neoforge.NeoForgePlayerAudience;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * The mod's logger: the level helpers of {@link LoggerMethods} over one {@link LoggerCore}.
 */
public class Logger extends LoggerMethods {
    private final LoggerCore core;

    public Logger(LoggerCore core) {
        this.core = core;
    }

    public LoggerCore getCore() {
        return core;
    }

    @Override
    protected void send(LogLevel level, Object msg) {
        core.log(level, msg, true, LogTarget.CONSOLE, null);
    }

    @Override
    protected void send(LogLevel level, Object msg, ServerPlayer player) {
        // A null player becomes a null list, so wrap receives null rather than a list that holds
        // null.
        core.log(level, msg, true, LogTarget.CHAT, NeoForgePlayerAudience.wrap(player != null ? List.of(player) : null));
    }

    @Override
    protected void send(LogLevel level, Object msg, ServerPlayer player, boolean toAll) {
        // With toAll, player is ignored and the message goes to console and
        // core.onlineAudiences(); without it, this is the single-player chat send.
        if (toAll) {
            core.log(level, msg, true, LogTarget.BOTH, core.onlineAudiences());
        } else {
            send(level, msg, player);
        }
    }

    @Override
    protected void sendToConsole(LogLevel level, Object msg) {
        core.log(level, msg, true, LogTarget.CONSOLE, null);
    }

    @Override
    protected void sendToPlayers(LogLevel level, Object msg, Collection<? extends ServerPlayer> players) {
        core.log(level, msg, true, LogTarget.CHAT, NeoForgePlayerAudience.wrap(players));
    }
}
