/*
 * Implements Platform on NeoForge and reads the current MinecraftServer from the supplier on every
 * call. Each method therefore sees the server as it is at that moment and copes with null before a
 * start and after a stop. Blocking work runs on a private cached pool of daemon threads named
 * magicutils-io, which close shuts down. Chat, command, login and logout events from the NeoForge
 * event bus become PlayerMessage and PlayerLifecycle records, and each subscription returns a
 * handle that unregisters the listeners it added.
 */
package dev.ua.theroer.magicutils.platform.neoforge;

import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.ListenerSubscription;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.PlatformScheduler;
import dev.ua.theroer.magicutils.platform.PlayerLifecycle;
import dev.ua.theroer.magicutils.platform.PlayerLifecycleType;
import dev.ua.theroer.magicutils.platform.PlayerMessage;
import dev.ua.theroer.magicutils.platform.PlayerMessageType;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The NeoForge platform over a server supplier that gives null before start and after stop.
 */
public final class NeoForgePlatform implements Platform, AutoCloseable {
    private final Supplier<MinecraftServer> serverSupplier;
    private final Path configDir;
    /**
     * The cached pool starts a thread for each concurrent blocking task and reuses idle ones; as
     * daemons they do not hold the JVM open.
     */
    private final ExecutorService io = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "magicutils-io");
        thread.setDaemon(true);
        return thread;
    });
    private final PlatformScheduler scheduler = new PlatformScheduler() {
        @Override
        public <T> CompletableFuture<T> supplyIo(Supplier<T> supplier) {
            // An exception from the supplier fails the returned future; it is not thrown to the
            // caller.
            return CompletableFuture.supplyAsync(supplier, io);
        }
    };

    /**
     * The supplier is called by every server-facing method, so it must itself be non-null; only
     * its result may be null.
     */
    public NeoForgePlatform(Supplier<MinecraftServer> serverSupplier, Path configDir) {
        this.serverSupplier = serverSupplier;
        this.configDir = configDir;
    }

    @Override
    public Collection<Audience> onlinePlayers() {
        MinecraftServer server = serverSupplier.get();
        // Before start or after stop there are no players, so the list is empty.
        if (server == null || server.getPlayerList() == null) {
            return List.of();
        }
        return NeoForgePlayerAudience.wrap(server.getPlayerList().getPlayers());
    }

    @Override
    public Path configDir() {
        return configDir;
    }

    @Override
    public PlatformScheduler scheduler() {
        return scheduler;
    }

    /**
     * Listens at the lowest priority and skips cancelled events, so blocked chat and commands are
     * not reported.
     */
    @Override
    public ListenerSubscription subscribePlayerMessages(Consumer<PlayerMessage> listener) {
        Consumer<ServerChatEvent> chat = event -> {
            ServerPlayer player = event.getPlayer();
            listener.accept(new PlayerMessage(PlayerMessageType.CHAT, player.getUUID(), player.getName().getString(), event.getRawText()));
        };
        Consumer<CommandEvent> command = event -> {
            CommandSourceStack source = event.getParseResults().getContext().getSource();
            // Commands from the console, command blocks and other sources that are not players are
            // not reported.
            ServerPlayer player = source != null ? source.getPlayer() : null;
            if (player != null) {
                // The reader's string is the whole command line that was parsed.
                listener.accept(new PlayerMessage(PlayerMessageType.COMMAND, player.getUUID(), player.getName().getString(),
                        event.getParseResults().getReader().getString()));
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, ServerChatEvent.class, chat);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, CommandEvent.class, command);
        // The handle unregisters the very lambda instances passed to addListener; new lambdas
        // would not match them.
        return () -> {
            NeoForge.EVENT_BUS.unregister(chat);
            NeoForge.EVENT_BUS.unregister(command);
        };
    }

    @Override
    public ListenerSubscription subscribePlayerLifecycle(Consumer<PlayerLifecycle> listener) {
        Consumer<PlayerEvent.PlayerLoggedInEvent> join = event -> listener.accept(new PlayerLifecycle(
                PlayerLifecycleType.JOIN, event.getEntity().getUUID(), event.getEntity().getName().getString()));
        Consumer<PlayerEvent.PlayerLoggedOutEvent> leave = event -> listener.accept(new PlayerLifecycle(
                PlayerLifecycleType.LEAVE, event.getEntity().getUUID(), event.getEntity().getName().getString()));
        // Unlike the message listeners, these use the bus's default priority.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, join);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, leave);
        return () -> {
            NeoForge.EVENT_BUS.unregister(join);
            NeoForge.EVENT_BUS.unregister(leave);
        };
    }

    @Override
    public boolean scheduleOnMain(Runnable task) {
        MinecraftServer server = serverSupplier.get();
        if (server == null) {
            return false;
        }
        // A true result means only that the server was given the task; it may run later.
        server.execute(task);
        return true;
    }

    @Override
    public boolean isMainThread() {
        MinecraftServer server = serverSupplier.get();
        // False when there is no server; Tasks.callOnMain then tries scheduleOnMain, which also
        // fails and gives a failed future.
        return server != null && server.isSameThread();
    }

    @Override
    public void close() {
        // Interrupts the running IO tasks; after this the pool accepts no new ones.
        io.shutdownNow();
    }
}
