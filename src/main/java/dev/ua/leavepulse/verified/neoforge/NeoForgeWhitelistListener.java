/*
 * Applies whitelist rules to NeoForge players on top of the shared listener base: on login a
 * player with a kick state is disconnected, and chat or world interactions are cancelled whenever
 * the base class's restriction checks return true. The overridden hooks give the base class player
 * identity, kicking and in-game notices. Whitelist state changes trigger a recheck of the online
 * players, scheduled onto the server thread. No handler runs until register() subscribes the
 * instance to the NeoForge event bus.
 */
package dev.ua.leavepulse.verified.neoforge;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.whitelist.AbstractWhitelistListener;
import dev.ua.leavepulse.verified.whitelist.WhitelistAccessState;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Enforces whitelist and interaction restrictions on NeoForge.
 */
public final class NeoForgeWhitelistListener extends AbstractWhitelistListener<ServerPlayer> {
    public NeoForgeWhitelistListener(WhitelistService whitelistService, VerifiedConfig config, Supplier<MinecraftServer> serverSupplier) {
        super(whitelistService, config);
        // State changes come from gateway threads; players online are checked again on the server
        // thread.
        whitelistService.setStateChangeListener(() -> {
            // If no server is running when the state changes, the recheck is skipped.
            MinecraftServer server = serverSupplier.get();
            if (server != null) {
                server.execute(() -> reconcileOnlinePlayers(server.getPlayerList().getPlayers()));
            }
        });
    }

    public void register() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A non-null state means the player must not stay; null lets the login proceed.
        WhitelistAccessState accessState = resolveJoinKickState(player);
        if (accessState != null && player.connection != null) {
            player.connection.disconnect(Component.literal(kickMessage(accessState)));
        }
    }

    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        ServerPlayer sender = event.getPlayer();
        // Chat uses its own restriction check, separate from the interaction check shared by the
        // handlers below.
        if (handleChatRestriction(sender)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onAttackEntity(AttackEntityEvent event) {
        // Attacks, block clicks, item use and entity interaction all route through
        // restrictIfNeeded.
        restrictIfNeeded(event);
    }

    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        restrictIfNeeded(event);
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        restrictIfNeeded(event);
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        restrictIfNeeded(event);
    }

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        restrictIfNeeded(event);
    }

    /**
     * Cancels the event only when the entity is a server player, the base class reports the
     * interaction as restricted, and the event type is cancellable; otherwise the action goes
     * through.
     */
    private void restrictIfNeeded(PlayerEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!handleInteractionRestriction(player)) {
            return;
        }
        if (event instanceof ICancellableEvent cancellable) {
            cancellable.setCanceled(true);
        }
    }

    @Override
    protected UUID playerId(ServerPlayer player) {
        // Returns null for a missing player instead of throwing.
        return player != null ? player.getUUID() : null;
    }

    @Override
    protected String playerName(ServerPlayer player) {
        // Uses the plain string of the name component, or null when the player or name is missing.
        return player != null && player.getName() != null ? player.getName().getString() : null;
    }

    @Override
    protected void disconnect(ServerPlayer player, WhitelistAccessState accessState) {
        if (player != null && player.connection != null) {
            player.connection.disconnect(Component.literal(kickMessage(accessState)));
        }
    }

    @Override
    protected void notifyRestricted(ServerPlayer player, WhitelistAccessState accessState) {
        if (player != null) {
            player.sendSystemMessage(Component.literal(restrictMessage(accessState)));
        }
    }
}
