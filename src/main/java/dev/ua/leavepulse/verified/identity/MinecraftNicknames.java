/*
 * Normalizes Minecraft nicknames for API calls and classifies a login as Java or Bedrock,
 * producing the labels stored in IdentityObservation. Bedrock detection comes from
 * FloodgateSupport, and the logical name is the raw name with its leading prefix marks stripped.
 */
package dev.ua.leavepulse.verified.identity;

import java.util.UUID;

public final class MinecraftNicknames {
    private MinecraftNicknames() {}

    public static String normalizeForApi(String nickname) {
        if (nickname == null) {
            return "";
        }
        String value = nickname.trim();
        // Strips repeated leading '+' or '.' and trims between them, but never empties the string:
        // " .+Steve" becomes "Steve", while "." stays ".".
        while ((value.startsWith("+") || value.startsWith(".")) && value.length() > 1) {
            value = value.substring(1).trim();
        }
        return value;
    }

    public static IdentityObservation observe(String rawName, UUID playerUuid) {
        // A null UUID skips the Floodgate lookup and counts as Java.
        boolean isBedrock = playerUuid != null && FloodgateSupport.isBedrockPlayer(playerUuid);
        String logical = normalizeForApi(rawName);
        String nameDecoration = detectDecorationMode(rawName, logical, isBedrock);
        String provider = isBedrock ? "floodgate" : "mojang";
        String namespace = isBedrock ? "floodgate_player_id" : "java_uuid";
        String track = isBedrock ? "bedrock_track" : "java_track";
        String edition = isBedrock ? "bedrock" : "java";

        return new IdentityObservation(
            rawName != null ? rawName.trim() : "",
            logical,
            provider,
            namespace,
            track,
            nameDecoration,
            isBedrock,
            edition
        );
    }

    private static String detectDecorationMode(String raw, String logical, boolean isBedrock) {
        if (!isBedrock || raw == null) {
            return "none";
        }
        String trimmed = raw.trim();
        // For a Bedrock player, ".Steve" differs from its logical form "Steve" and gives
        // "floodgate_prefix", while "Steve" gives "none".
        if (trimmed.equals(logical)) {
            return "none";
        }
        if (trimmed.startsWith(".") || trimmed.startsWith("+")) {
            return "floodgate_prefix";
        }
        return "none";
    }
}
