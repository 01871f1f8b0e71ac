/*
 * Enforces game authentication on a NeoForge server. On login it passes the player's UUID, name
 * and IP to the shared auth logic, and on logout it passes the UUID. While the base class's
 * shouldRestrict holds for a player, it cancels their chat, any commands GameAuthFlow does not
 * allow, attacks, and block, item and entity interactions. Chat and commands also trigger a
 * reminder. The base-class hooks resolve IDs, check activity, send translated MiniMessage text and
 * queue tasks; queued tasks and timeout kicks run on the server thread through server.execute.
 * register() must be called to attach it to the event bus.
 */
package dev.ua.leavepulse.verified.neoforge;

import dev.ua.leavepulse.verified.auth.AbstractGameAuthListener;
import dev.ua.leavepulse.verified.auth.GameAuthFlow;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.neoforge.NeoForgeComponentSerializer;
import dev.ua.theroer.magicutils.platform.neoforge.NeoForgePlayerAudience;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class NeoForgeGameAuthListener extends AbstractGameAuthListener<ServerPlayer> {
    /**
     * Parses translated MiniMessage strings into Adventure components before sending.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /**
     * Returns null before the server starts or after it stops. Tasks and timeout kicks are dropped
     * in that state.
     */
    private final Supplier<MinecraftServer> serverSupplier;

    public NeoForgeGameAuthListener(Supplier<MinecraftServer> serverSupplier, GameAuthService authService) {
        super(authService);
        this.serverSupplier = serverSupplier;
    }

    public void register() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Entities that are not ServerPlayer are ignored.
        ServerPlayer player = event.getEntity() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        if (player != null) {
            handleJoin(player, player.getUUID(), player.getName().getString(), resolveIpAddress(player));
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() == null) {
            return;
        }
        handleQuit(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // Unrestricted players chat normally. A restricted player gets a reminder and the message
        // is cancelled.
        if (!shouldRestrict(player)) {
            return;
        }
        sendAuthReminder(player);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        // Only player sources are checked. Console and command-block sources have no ServerPlayer
        // entity and pass through unchanged.
        CommandSourceStack source = (CommandSourceStack) event.getParseResults().getContext().getSource();
        net.minecraft.world.entity.Entity entity = source.getEntity();
        ServerPlayer player = entity instanceof ServerPlayer sp ? sp : null;
        if (player != null) {
            if (!shouldRestrict(player)) {
                return;
            }
            // The full raw input from the parse reader is what GameAuthFlow.isAllowedCommand
            // checks.
            String command = event.getParseResults().getReader().getString();
            if (GameAuthFlow.isAllowedCommand(command)) {
                return;
            }
            event.setCanceled(true);
            sendAuthReminder(player);
        }
    }

    @SubscribeEvent
    public void onAttackEntity(AttackEntityEvent event) {
        // All five interaction handlers share restrictIfNeeded, which cancels without sending a
        // reminder.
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

    @Override
    public void onAuthTimeout(UUID playerId) {
        // The kick is queued with server.execute so it runs on the server thread. The player is
        // looked up again by UUID because they may have left by then. With no server, the timeout
        // is ignored.
        MinecraftServer server = serverSupplier.get();
        if (server == null) {
            return;
        }
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null || player.hasDisconnected()) {
                return;
            }
            // The kick text is resolved in the player's own language, then converted from
            // MiniMessage to a native component.
            String message = VerifiedMessages.raw(audience(player), GameAuthFlow.timeoutKickKey());
            player.connection.disconnect(NeoForgeComponentSerializer.toNative(MINI.deserialize(message)));
        });
    }

    private void restrictIfNeeded(PlayerEvent event) {
        ServerPlayer player = event.getEntity() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        if (player == null) {
            return;
        }
        if (!shouldRestrict(player)) {
            return;
        }
        // Only events that implement ICancellableEvent are cancelled; any others pass through.
        if (event instanceof ICancellableEvent cancellable) {
            cancellable.setCanceled(true);
        }
    }

    @Override
    protected UUID playerId(ServerPlayer player) {
        return player != null ? player.getUUID() : null;
    }

    @Override
    protected void schedulePlayerTask(ServerPlayer player, Runnable task) {
        // Tasks are silently dropped when there is no server or no task.
        MinecraftServer server = serverSupplier.get();
        if (server == null || task == null) {
            return;
        }
        server.execute(task);
    }

    @Override
    protected boolean isPlayerActive(ServerPlayer player) {
        return player != null && !player.hasDisconnected();
    }

    @Override
    protected void sendKey(ServerPlayer player, String key) {
        // The key is translated for this player's audience and parsed as MiniMessage. A null
        // player or key sends nothing.
        Audience audience = audience(player);
        if (audience == null || key == null) {
            return;
        }
        String message = VerifiedMessages.raw(audience, key);
        audience.send(MINI.deserialize(message));
    }

    private Audience audience(ServerPlayer player) {
        // Creates a new wrapper on every call.
        return player != null ? new NeoForgePlayerAudience(player) : null;
    }

    /**
     * Returns null when the connection or address is missing. A socket address gives the game's
     * own text for it, IPv6 included, which is the address the register and login commands record
     * (MagicSender.address); any other address keeps the text before the first colon.
     */
    private String resolveIpAddress(ServerPlayer player) {
        if (player.connection == null || player.connection.getRemoteAddress() == null) {
            return null;
        }
        if (player.connection.getRemoteAddress() instanceof InetSocketAddress) {
            return player.getIpAddress();
        }
        // connection.getRemoteAddress() returns e.g. "/127.0.0.1:49152" — strip leading "/" and port.
        return player.connection.getRemoteAddress().toString()
                .replace("/", "")
                .split(":")[0];
    }
}
