/*
 * Bridges a platform's player events to GameAuthService. On join it asks the service whether the
 * player must log in or register. If so, on the platform's own scheduling it stores the pending
 * state, sends the matching prompt and starts the kick timeout. Subclasses supply the player-type
 * hooks: id lookup, scheduling, liveness check and message sending. Quit clears the player's auth
 * state, while restriction checks and reminders read the shared service state.
 */
package dev.ua.leavepulse.verified.auth;

import dev.ua.leavepulse.verified.permissions.VerifiedPermissions;

import java.util.UUID;

/**
 * Shared auth orchestration for platform-specific restriction delivery.
 */
public abstract class AbstractGameAuthListener<P> implements GameAuthListener {

    protected final GameAuthService authService;

    protected AbstractGameAuthListener(GameAuthService authService) {
        this.authService = authService;
        // Registers itself so that kick timeouts raised by the service reach this listener's
        // onAuthTimeout.
        authService.setListener(this);
    }

    protected final void handleJoin(P player, UUID playerId, String playerName, String ipAddress) {
        // Disabled auth and bypass holders skip the gateway round trip entirely, so they never get
        // a pending state or a timeout.
        if (player == null || playerId == null || !authService.isEnabled() || hasBypass(player)) {
            return;
        }

        String uuidType = GameAuthFlow.resolveUuidType(playerId);
        authService.checkAuth(playerId, playerName, uuidType, ipAddress).thenAccept(result -> {
            if (result == GameAuthCheckResult.NOT_REQUIRED) {
                return;
            }
            // The reply may complete on whatever thread finishes the gateway future, so the
            // follow-up is handed to schedulePlayerTask instead of running here.
            schedulePlayerTask(player, () -> beginPendingAuth(player, playerId, result));
        });
    }

    protected final void handleQuit(UUID playerId) {
        if (playerId != null) {
            authService.onPlayerQuit(playerId);
        }
    }

    protected final boolean shouldRestrict(P player) {
        UUID id = playerId(player);
        if (id == null) {
            return false;
        }
        return GameAuthFlow.shouldRestrict(
                authService.isEnabled(),
                authService.isAuthenticated(id),
                hasBypass(player)
        );
    }

    protected final void sendAuthReminder(P player) {
        UUID id = playerId(player);
        if (player == null || id == null) {
            return;
        }
        sendKey(player, GameAuthFlow.reminderKey(authService.getPendingState(id)));
    }

    private void beginPendingAuth(P player, UUID playerId, GameAuthCheckResult result) {
        // The player may have left while the check was in flight, and acting then would store
        // state and start a timeout for someone who is gone.
        if (!isPlayerActive(player)) {
            return;
        }

        GameAuthState pendingState = GameAuthFlow.pendingState(result);
        String promptKey = GameAuthFlow.promptKey(result);
        if (pendingState == null || promptKey == null) {
            return;
        }

        // State is stored before the prompt and the timeout so that reminders sent from now on
        // pick the matching key.
        authService.setPendingState(playerId, pendingState);
        sendKey(player, promptKey);
        authService.startAuthTimeout(playerId);
    }

    protected abstract UUID playerId(P player);

    protected boolean hasBypass(P player) {
        return VerifiedPermissions.hasAuthBypass(player);
    }

    protected abstract void schedulePlayerTask(P player, Runnable task);

    protected abstract boolean isPlayerActive(P player);

    protected abstract void sendKey(P player, String key);
}
