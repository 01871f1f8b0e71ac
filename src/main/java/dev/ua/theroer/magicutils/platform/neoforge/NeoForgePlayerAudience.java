/*
 * Adapts a NeoForge server player to the platform-neutral Audience interface, so shared code can
 * message a player, identify it and check its permissions without using Minecraft types. Each
 * instance holds only its player and forwards every call to it, and wrap builds adapters for a
 * whole batch of players at once.
 */
package dev.ua.theroer.magicutils.platform.neoforge;

import dev.ua.theroer.magicutils.platform.Audience;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * An online player as an {@link Audience}.
 */
public final class NeoForgePlayerAudience implements Audience {
    private final ServerPlayer player;

    public NeoForgePlayerAudience(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Wraps each non-null player; a null collection gives an empty list.
     */
    public static List<Audience> wrap(Collection<? extends ServerPlayer> players) {
        List<Audience> result = new ArrayList<>();
        if (players != null) {
            for (ServerPlayer player : players) {
                // Null entries are skipped, so the result can be shorter than the input.
                if (player != null) {
                    result.add(new NeoForgePlayerAudience(player));
                }
            }
        }
        return result;
    }

    @Override
    public void send(Component message) {
        // ServerPlayer takes native text, so the Adventure component is converted by
        // NeoForgeComponentSerializer first.
        player.sendSystemMessage(NeoForgeComponentSerializer.toNative(message));
    }

    @Override
    public UUID id() {
        return player.getUUID();
    }

    @Override
    public String name() {
        // getName gives a text component, and getString flattens it to plain text.
        return player.getName().getString();
    }

    @Override
    public boolean hasPermission(String node, int fallbackOpLevel) {
        // The node check and the operator-level fallback are both left to
        // NeoForgePermissionBridge.
        return NeoForgePermissionBridge.hasPermission(player, node, fallbackOpLevel);
    }
}
