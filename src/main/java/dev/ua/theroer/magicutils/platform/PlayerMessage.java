package dev.ua.theroer.magicutils.platform;

import java.util.UUID;

/**
 * A chat line or a command typed by a player.
 */
public record PlayerMessage(PlayerMessageType type, UUID playerId, String playerName, String message) {
    public boolean isValid() {
        // The player name is not checked, so a null name still passes.
        return type != null && playerId != null && message != null;
    }
}
