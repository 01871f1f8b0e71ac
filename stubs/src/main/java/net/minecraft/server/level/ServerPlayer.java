// Stand-in for Minecraft's ServerPlayer (the game is not served here): op level, address, recorded messages.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final int opLevel;
    private final List<Component> messages = new ArrayList<>();
    private boolean disconnected;

    /** Stand-in constructor: the real one takes a level, game profile and client information. */
    public ServerPlayer(MinecraftServer server, UUID uuid, String name, int opLevel) {
        super(uuid, name);
        this.server = server;
        this.opLevel = opLevel;
        try {
            this.connection = new ServerGamePacketListenerImpl(server, this,
                    new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 49152));
        } catch (java.net.UnknownHostException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
        server.log("[to " + getName().getString() + "] " + MinecraftServer.shown(message));
    }

    /** Stand-in only: every message this player was sent, in order. */
    public List<Component> receivedMessages() {
        return messages;
    }

    @Override
    public boolean hasPermissions(int level) {
        // A fixed op level, where the real class asks the server for the profile's.
        return opLevel >= level;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    public String getIpAddress() {
        return ((InetSocketAddress) connection.getRemoteAddress()).getAddress().getHostAddress();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getName().getString(), opLevel);
    }
}
