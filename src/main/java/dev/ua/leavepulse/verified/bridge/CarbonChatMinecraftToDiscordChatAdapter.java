/*
 * Decides whether a chat command typed in Minecraft should be relayed to Discord, and with what
 * text. The leading slash is stripped and the first word is taken as the alias, lowercased, while
 * the rest becomes the message body. An alias listed in the config's local commands is skipped,
 * and one listed in its global commands relays its body. Local aliases are checked first, so an
 * alias in both lists is skipped. Every other case, including a global alias with no body, returns
 * skip.
 */
package dev.ua.leavepulse.verified.bridge;

import java.util.Locale;

public final class CarbonChatMinecraftToDiscordChatAdapter extends StandardMinecraftToDiscordChatAdapter {
    @Override
    public String type() {
        return "carbonchat";
    }

    @Override
    public MinecraftChatRoute routeCommand(String commandLine, MinecraftChatRoutingConfig config) {
        String normalized = commandLine == null ? "" : commandLine.trim();
        if (normalized.isBlank()) {
            return MinecraftChatRoute.skip();
        }
        // A slash-only line such as "/" becomes blank here and is caught by the next check.
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        if (normalized.isBlank()) {
            return MinecraftChatRoute.skip();
        }

        // Worked example: "/G  hello " trims to "G  hello", so the alias is "G", the content is
        // "hello" after trimming, and loweredAlias is "g".
        int firstSpace = normalized.indexOf(' ');
        String alias = firstSpace >= 0 ? normalized.substring(0, firstSpace) : normalized;
        String content = firstSpace >= 0 ? normalized.substring(firstSpace + 1).trim() : "";
        String loweredAlias = alias.trim().toLowerCase(Locale.ROOT);
        if (loweredAlias.isBlank()) {
            return MinecraftChatRoute.skip();
        }

        for (String localAlias : config.localCommands()) {
            if (loweredAlias.equals(normalizeAlias(localAlias))) {
                return MinecraftChatRoute.skip();
            }
        }

        // Config entries pass through normalizeAlias, so "/g" or " G" in the list both match "g".
        // Only the first matching entry decides the result.
        for (String globalAlias : config.globalCommands()) {
            if (!loweredAlias.equals(normalizeAlias(globalAlias))) {
                continue;
            }
            return content.isBlank() ? MinecraftChatRoute.skip() : MinecraftChatRoute.relay(content);
        }

        return MinecraftChatRoute.skip();
    }

    /**
     * Null entries become "", which never equals loweredAlias because blank aliases were already
     * rejected above.
     */
    private static String normalizeAlias(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }
}
