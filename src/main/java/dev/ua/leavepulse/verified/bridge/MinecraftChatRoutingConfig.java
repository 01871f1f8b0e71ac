/*
 * Immutable routing settings, handed unchanged to the chat adapter for every chat message or
 * command it routes.
 */
package dev.ua.leavepulse.verified.bridge;

import java.util.List;

public record MinecraftChatRoutingConfig(
        boolean enabled,
        String adapter,
        List<String> globalPrefixes,
        List<String> globalCommands,
        List<String> localCommands,
        List<String> relayChannels
) {
}
