// Stand-in for Minecraft's ServerCommonPacketListenerImpl (the game is not served here): records the kick.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final ServerPlayer player;
    private Component disconnectReason;

    public ServerCommonPacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Records the reason, then removes the player on the server thread as the real server does. */
    public void disconnect(Component reason) {
        if (disconnectReason != null) {
            return;
        }
        disconnectReason = reason;
        server.log("[kick " + player.getName().getString() + "] " + reason.getString());
        // Sends no disconnect packet here, unlike Minecraft, which sends one first.
        server.execute(() -> {
            player.disconnect();
            server.getPlayerList().remove(player);
        });
    }

    /** Stand-in only: the reason of the kick, or null. */
    public Component getDisconnectReason() {
        return disconnectReason;
    }
}
