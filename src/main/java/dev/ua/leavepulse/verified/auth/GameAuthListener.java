package dev.ua.leavepulse.verified.auth;

import java.util.UUID;

/**
 * Listener interface for game auth events.
 */
public interface GameAuthListener {

    /**
     * Called from the scheduler thread when the timeout elapses and the player is still
     * unauthenticated.
     */
    void onAuthTimeout(UUID playerId);
}
