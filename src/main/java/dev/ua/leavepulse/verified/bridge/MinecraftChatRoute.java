/*
 * Holds a routing decision: skip() gives no relay and empty text, relay() trims content (null
 * becomes empty), and hasRelayContent needs both the flag and non-blank text.
 */
package dev.ua.leavepulse.verified.bridge;

public record MinecraftChatRoute(boolean relay, String content) {
    public static MinecraftChatRoute skip() {
        return new MinecraftChatRoute(false, "");
    }

    public static MinecraftChatRoute relay(String content) {
        return new MinecraftChatRoute(true, content == null ? "" : content.trim());
    }

    public boolean hasRelayContent() {
        return relay && content != null && !content.isBlank();
    }
}
