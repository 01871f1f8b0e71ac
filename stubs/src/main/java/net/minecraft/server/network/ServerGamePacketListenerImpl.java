// Stand-in for Minecraft's ServerGamePacketListenerImpl (the game is not served here).
package net.minecraft.server.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.net.SocketAddress;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    private final SocketAddress remoteAddress;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, SocketAddress remoteAddress) {
        super(server, player);
        this.remoteAddress = remoteAddress;
    }

    /**
     * The constructor's address; the real listener reads its live connection.
     */
    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }
}
