/*
 * Records a join or a leave; isValid needs a type and a player id.
 */
package dev.ua.theroer.magicutils.platform;

import java.util.UUID;

/**
 * A player joined or left.
 */
public record PlayerLifecycle(PlayerLifecycleType type, UUID playerId, String playerName) {
    public boolean isValid() {
        return type != null && playerId != null;
    }
}
