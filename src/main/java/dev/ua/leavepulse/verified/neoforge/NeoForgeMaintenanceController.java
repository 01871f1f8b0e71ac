/*
 * Adapts the shared MOTD-based maintenance controller to a NeoForge server by supplying its
 * platform hooks: turning message text into chat components, listing online players, kicking a
 * player, and reading or writing the server MOTD. Each hook fetches the server through the
 * supplier on each call. When no server is available, the hooks fall back to an empty list, null,
 * false or a no-op, so the controller can exist before a server does.
 */
package dev.ua.leavepulse.verified.neoforge;

import dev.ua.leavepulse.verified.maintenance.AbstractMotdMaintenanceController;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Maintenance controller for NeoForge server.
 */
public final class NeoForgeMaintenanceController extends AbstractMotdMaintenanceController<ServerPlayer, Component> {
    /**
     * Queried on every call rather than cached; it may yield null, which each hook handles.
     */
    private final Supplier<MinecraftServer> serverSupplier;

    /**
     * Creates maintenance controller.
     *
     * @param platform platform
     * @param serverSupplier server supplier
     */
    public NeoForgeMaintenanceController(Platform platform, Supplier<MinecraftServer> serverSupplier) {
        super(platform, Component.literal("Server is under maintenance."));
        this.serverSupplier = Objects.requireNonNull(serverSupplier, "serverSupplier");
    }

    @Override
    protected Component renderMessage(String message) {
        return toNativeComponent(message);
    }

    @Override
    protected Iterable<ServerPlayer> onlinePlayers() {
        MinecraftServer server = serverSupplier.get();
        if (server == null || server.getPlayerList() == null) {
            return List.of();
        }
        // Copied into a new list so the caller iterates a snapshot, and players leaving the live
        // list while they are being disconnected cannot disturb the loop.
        return new ArrayList<>(server.getPlayerList().getPlayers());
    }

    @Override
    protected void disconnect(ServerPlayer player, Component message) {
        if (player == null || player.connection == null) {
            return;
        }
        player.connection.disconnect(message);
    }

    @Override
    protected String readServerMotd() {
        MinecraftServer server = serverSupplier.get();
        if (server == null) {
            return null;
        }
        return server.getMotd();
    }

    @Override
    protected boolean applyServerMotd(String rawMotd) {
        MinecraftServer server = serverSupplier.get();
        if (server == null) {
            return false;
        }
        try {
            server.setMotd(rawMotd);
            return true;
        } catch (Exception ignored) {
            // Any failure while setting the MOTD is reported to the base class as false instead of
            // propagating.
            return false;
        }
    }

    private Component toNativeComponent(String text) {
        // Null or blank text such as "  " yields an empty component, not a literal of whitespace.
        if (text == null || text.isBlank()) {
            return Component.empty();
        }
        return Component.literal(text);
    }
}
