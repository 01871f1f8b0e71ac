/*
 * Relays in-game chat only when the trimmed message starts with a configured global prefix,
 * sending the text after that prefix. Commands and all other chat are skipped.
 */
package dev.ua.leavepulse.verified.bridge;

public class StandardMinecraftToDiscordChatAdapter implements MinecraftToDiscordChatAdapter {
    @Override
    public String type() {
        return "standard";
    }

    @Override
    public MinecraftChatRoute routeChatMessage(String message, MinecraftChatRoutingConfig config) {
        String normalized = message == null ? "" : message.trim();
        if (normalized.isBlank()) {
            return MinecraftChatRoute.skip();
        }

        // Prefixes are tried in config order and the first match wins. With prefix "!", the
        // message " !hi " relays "hi", while "!" alone is skipped.
        for (String prefix : config.globalPrefixes()) {
            if (prefix == null || prefix.isBlank() || !normalized.startsWith(prefix)) {
                continue;
            }
            String content = normalized.substring(prefix.length()).trim();
            return content.isBlank() ? MinecraftChatRoute.skip() : MinecraftChatRoute.relay(content);
        }
        return MinecraftChatRoute.skip();
    }

    @Override
    public MinecraftChatRoute routeCommand(String commandLine, MinecraftChatRoutingConfig config) {
        return MinecraftChatRoute.skip();
    }
}
