// Stand-in for the game server host and mod loader: builds the stand-in server, constructs the mod and posts the server's events.
package standin.host;

import dev.ua.leavepulse.verified.neoforge.LeavePulseVerifiedNeoForge;
import standin.mods.LuckPermsStandIn;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.ViaAPI;
import me.lucko.spark.api.Spark;
import me.lucko.spark.api.SparkProvider;
import org.geysermc.floodgate.api.FloodgateApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Does what the loader and a dedicated server do around a mod, in the real order: paths, mod
 * construction, bus start, command registration, permission gathering, start events; then joins,
 * chat, commands and interactions of simulated players, and the stop events.
 */
public final class Host {
    private final Commands commands = new Commands();
    private final MinecraftServer server;
    private final LuckPermsStandIn luckPerms;
    private final Spark spark;

    /**
     * Starts a server whose run folder is {@code root}, with the mod loaded; with {@code withMods},
     * the LuckPerms, spark, ViaVersion and Floodgate stand-ins load too, each when the real one
     * would.
     */
    public Host(Path root, Consumer<String> output, boolean withMods) throws Exception {
        FMLPaths.loadAbsolutePaths(root);
        if (withMods) {
            FloodgateApi.load();
        }
        new LeavePulseVerifiedNeoForge(container());
        NeoForge.EVENT_BUS.start();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        server = new MinecraftServer(commands, 20, output);
        // As a dedicated server does, the MOTD comes from server.properties when it sets one.
        Path properties = root.resolve("server.properties");
        if (Files.exists(properties)) {
            Properties values = new Properties();
            try (Reader reader = Files.newBufferedReader(properties)) {
                values.load(reader);
            }
            server.setMotd(values.getProperty("motd", server.getMotd()));
        }
        PermissionAPI.initializePermissionAPI();
        luckPerms = withMods ? new LuckPermsStandIn() : null;
        spark = withMods ? new Spark() : null;
        if (withMods) {
            luckPerms.register();
            SparkProvider.register(spark);
            Via.init(new ViaAPI(754));
        }
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        server.runPendingTasks();
    }

    public MinecraftServer server() {
        return server;
    }

    /** Runs one tick's queued tasks. */
    public void tick() {
        long start = System.nanoTime();
        server.runPendingTasks();
        if (spark != null) {
            spark.recordTick(start, System.nanoTime() - start);
        }
    }

    /** A console command, as typed at the server console. */
    public void console(String command) {
        commands.performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    public ServerPlayer join(String name, boolean op, boolean bedrock) throws IOException {
        return join(name, op, bedrock, "127.0.0.1");
    }

    /**
     * A player joins from an IPv4 or IPv6 address, with op level 4 when {@code op}. A Java player has the
     * offline-mode UUID of the name; a Bedrock one comes through Floodgate, named with a leading
     * dot.
     */
    public ServerPlayer join(String name, boolean op, boolean bedrock, String address) throws IOException {
        // Unlike real Floodgate, whose UUIDs hold the Xbox user ID in the low 64 bits with zero
        // high bits, this stub fills the low bits from the name's hash, so names with equal hashes
        // get the same UUID.
        UUID uuid = bedrock ? new UUID(0, name.hashCode() & 0xFFFFFFFFL) : uuid(name);
        if (bedrock) {
            name = "." + name;
            if (FloodgateApi.getInstance() != null) {
                FloodgateApi.getInstance().addPlayer(uuid);
            }
        }
        ServerPlayer player = new ServerPlayer(server, uuid, name, op ? 4 : 0);
        player.connection = new ServerGamePacketListenerImpl(server, player, new InetSocketAddress(InetAddress.getByName(address), 49152));
        server.log(name + " joined the game");
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    public static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Adds a player to a LuckPerms group or removes them from it; false without LuckPerms. */
    public boolean group(String name, String group, boolean member) {
        if (luckPerms == null) {
            return false;
        }
        luckPerms.setGroup(uuid(name), name, group, member);
        return true;
    }

    public void quit(ServerPlayer player) {
        server.log(player.getName().getString() + " left the game");
        player.disconnect();
        server.getPlayerList().remove(player);
    }

    /** Chat is shown to everyone unless a listener cancels it. */
    public void chat(ServerPlayer player, String text) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.literal(text)));
        if (!event.isCanceled()) {
            // A real server sends chat out as a player chat message, while this stub broadcasts it
            // as a system message.
            server.getPlayerList().broadcastSystemMessage(Component.literal("<" + player.getName().getString() + "> " + text), false);
        }
    }

    /** A player's command; NeoForge's CommandEvent is posted before it runs. */
    public void command(ServerPlayer player, String command) {
        commands.performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** Attacks (itself, as any target will do) and reports whether the game allowed it. */
    public boolean attack(ServerPlayer player) {
        return report(player, "attack", NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, player)));
    }

    public boolean use(ServerPlayer player) {
        return report(player, "use", NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player)));
    }

    private boolean report(ServerPlayer player, String action, ICancellableEvent event) {
        boolean allowed = !event.isCanceled();
        server.log("[" + action + " " + player.getName().getString() + "] " + (allowed ? "allowed" : "blocked"));
        return allowed;
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** The mod's container, with the version of its own neoforge.mods.toml. */
    private static ModContainer container() throws IOException {
        String version = "0.0.0";
        try (InputStream toml = Host.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (toml != null) {
                Matcher matcher = Pattern.compile("(?m)^version\\s*=\\s*\"([^\"]+)\"").matcher(new String(toml.readAllBytes(), StandardCharsets.UTF_8));
                version = matcher.find() ? matcher.group(1) : version;
            }
        }
        ArtifactVersion artifactVersion = new DefaultArtifactVersion(version);
        IModInfo info = new IModInfo() {
            @Override
            public String getModId() {
                return "leavepulse_verified";
            }

            @Override
            public ArtifactVersion getVersion() {
                return artifactVersion;
            }
        };
        return new ModContainer(info) {
        };
    }
}
