/*
 * Contract for turning a raw chat message or command line into a MinecraftChatRoute under the
 * given routing config.
 */
package dev.ua.leavepulse.verified.bridge;

public interface MinecraftToDiscordChatAdapter {
    String type();

    MinecraftChatRoute routeChatMessage(String rawMessage, MinecraftChatRoutingConfig config);

    MinecraftChatRoute routeCommand(String commandLine, MinecraftChatRoutingConfig config);
}
