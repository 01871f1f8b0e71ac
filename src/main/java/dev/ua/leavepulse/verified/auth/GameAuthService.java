/*
 * Keeps per-player in-game auth state and forwards check, login, registration and PIN-change
 * requests to the gateway as calls with a 10 second limit. Three concurrent maps hold the state:
 * players cleared to play, their scheduled kick timeouts and their awaiting-login or
 * awaiting-register state. A successful check, login or registration marks the player
 * authenticated and cancels the timeout. If the timeout fires first, the registered listener is
 * told instead. Disabled auth or an absent gateway short-circuits each request without a network
 * call.
 */
package dev.ua.leavepulse.verified.auth;

import dev.ua.leavepulse.verified.commands.GameAuthCommandService;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.gateway.GatewayWebSocketClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Manages game authentication state and requests.
 */
public final class GameAuthService implements GameAuthCommandService {

    private static final long DEFAULT_REQUEST_TIMEOUT_MS = 10_000L;

    private final LoggerCore logger;
    private final Supplier<GatewayWebSocketClient> gatewaySupplier;
    private final VerifiedConfig config;
    private final ScheduledExecutorService scheduler;

    /**
     * Membership is what shouldRestrict reads. Entries are added only on a successful check, login
     * or registration, and removed on quit or shutdown.
     */
    private final Set<UUID> authenticatedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Holds one scheduled kick per player id. The task removes its own entry after running, and
     * cancelTimeout removes it earlier.
     */
    private final ConcurrentHashMap<UUID, ScheduledFuture<?>> pendingTimeouts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, GameAuthState> pendingStates = new ConcurrentHashMap<>();

    /**
     * Volatile because it is written during the listener's construction and read from the
     * scheduler thread when a timeout fires.
     */
    private volatile GameAuthListener listener;

    public GameAuthService(
            LoggerCore logger,
            Supplier<GatewayWebSocketClient> gatewaySupplier,
            VerifiedConfig config,
            ScheduledExecutorService scheduler
    ) {
        this.logger = logger;
        this.gatewaySupplier = gatewaySupplier;
        this.config = config;
        this.scheduler = scheduler;
    }

    public void setListener(GameAuthListener listener) {
        this.listener = listener;
    }

    public boolean isEnabled() {
        // Null-safe: a missing config or game-auth section counts as disabled.
        return config != null && config.getGameAuth() != null && config.getGameAuth().isEnabled();
    }

    public boolean isAuthenticated(UUID playerId) {
        return authenticatedPlayers.contains(playerId);
    }

    /**
     * Check if player needs authentication and return check result.
     */
    public CompletableFuture<GameAuthCheckResult> checkAuth(UUID playerId, String playerName,
                                                           String uuidType, String ipAddress) {
        GatewayWebSocketClient gatewayClient = gatewaySupplier.get();
        // Short-circuits to NOT_REQUIRED without a network call and without adding the player to
        // the authenticated set.
        if (!isEnabled() || gatewayClient == null) {
            return CompletableFuture.completedFuture(GameAuthCheckResult.NOT_REQUIRED);
        }

        // Map.of rejects null values, hence the fallbacks for uuidType and ipAddress. The UUID is
        // sent as 32 hex digits without dashes, and playerId itself must be non-null.
        Map<String, Object> payload = Map.of(
                "minecraft_uuid", playerId.toString().replace("-", ""),
                "uuid_type", uuidType != null ? uuidType : "unknown",
                "ip_address", ipAddress != null ? ipAddress : ""
        );

        return gatewayClient.sendRequest("auth.check", payload, DEFAULT_REQUEST_TIMEOUT_MS)
                .thenApply(response -> {
                    // Boolean.TRUE.equals treats a missing key or a non-boolean value as false, so
                    // an empty response means no auth is needed.
                    boolean needsAuth = Boolean.TRUE.equals(response.get("needs_auth"));
                    boolean hasPin = Boolean.TRUE.equals(response.get("has_pin"));
                    boolean trusted = Boolean.TRUE.equals(response.get("trusted"));

                    if (!needsAuth || trusted) {
                        authenticatedPlayers.add(playerId);
                        return GameAuthCheckResult.NOT_REQUIRED;
                    }

                    // For example, needs_auth true, has_pin false and trusted not true gives
                    // REGISTER_REQUIRED, while the same response with has_pin true gives
                    // LOGIN_REQUIRED.
                    return hasPin ? GameAuthCheckResult.LOGIN_REQUIRED : GameAuthCheckResult.REGISTER_REQUIRED;
                })
                .exceptionally(error -> {
                    logger.warn("Game auth check failed for " + playerName + ": " + error.getMessage());
                    // Not marked authenticated: the player stays restricted until a login or
                    // registration succeeds.
                    return GameAuthCheckResult.NOT_REQUIRED;
                });
    }

    /**
     * Start auth timeout for a player who needs to authenticate.
     */
    public void startAuthTimeout(UUID playerId) {
        // Reads the game-auth section without a null check; beginPendingAuth calls this only after
        // handleJoin has checked isEnabled.
        int timeoutSeconds = config.getGameAuth().getKickOnTimeoutSeconds();
        // A value of zero or below disables the kick timeout.
        if (timeoutSeconds <= 0) {
            return;
        }

        ScheduledFuture<?> future = scheduler.schedule(() -> {
            // Re-checked when the task fires, since a login or registration may have succeeded
            // just as the delay ran out.
            if (!isAuthenticated(playerId)) {
                GameAuthListener l = listener;
                if (l != null) {
                    l.onAuthTimeout(playerId);
                }
            }
            // Runs whether or not the listener was told, so the map does not keep finished
            // futures.
            pendingTimeouts.remove(playerId);
        }, timeoutSeconds, TimeUnit.SECONDS);

        pendingTimeouts.put(playerId, future);
    }

    @Override
    public CompletableFuture<GameAuthResult> login(UUID playerId, String pin, String ipAddress) {
        GatewayWebSocketClient gatewayClient = gatewaySupplier.get();
        if (!isEnabled() || gatewayClient == null) {
            return CompletableFuture.completedFuture(
                    GameAuthResult.error("not_configured", "Game auth not enabled")
            );
        }

        Map<String, Object> payload = Map.of(
                "minecraft_uuid", playerId.toString().replace("-", ""),
                "pin", pin,
                "ip_address", ipAddress != null ? ipAddress : ""
        );

        return gatewayClient.sendRequest("auth.login", payload, DEFAULT_REQUEST_TIMEOUT_MS)
                .thenApply(response -> {
                    boolean ok = Boolean.TRUE.equals(response.get("ok"));
                    if (ok) {
                        authenticatedPlayers.add(playerId);
                        cancelTimeout(playerId);
                        return GameAuthResult.success();
                    }

                    // A missing or non-string error field falls back to "unknown" and a generic
                    // message.
                    String errorCode = response.get("error_code") instanceof String code ? code : "unknown";
                    String errorMessage = response.get("error_message") instanceof String message ? message : "Login failed";

                    return GameAuthResult.error(errorCode, errorMessage);
                });
    }

    @Override
    public CompletableFuture<GameAuthResult> register(UUID playerId, String pin, String ipAddress) {
        GatewayWebSocketClient gatewayClient = gatewaySupplier.get();
        if (!isEnabled() || gatewayClient == null) {
            return CompletableFuture.completedFuture(
                    GameAuthResult.error("not_configured", "Game auth not enabled")
            );
        }

        Map<String, Object> payload = Map.of(
                "minecraft_uuid", playerId.toString().replace("-", ""),
                "pin", pin,
                "ip_address", ipAddress != null ? ipAddress : ""
        );

        return gatewayClient.sendRequest("auth.register", payload, DEFAULT_REQUEST_TIMEOUT_MS)
                .thenApply(response -> {
                    boolean ok = Boolean.TRUE.equals(response.get("ok"));
                    if (ok) {
                        authenticatedPlayers.add(playerId);
                        cancelTimeout(playerId);
                        return GameAuthResult.success();
                    }

                    String errorCode = response.get("error_code") instanceof String code ? code : "unknown";
                    String errorMessage = response.get("error_message") instanceof String message ? message : "Registration failed";

                    return GameAuthResult.error(errorCode, errorMessage);
                });
    }

    @Override
    public CompletableFuture<GameAuthResult> changePin(UUID playerId, String oldPin, String newPin) {
        GatewayWebSocketClient gatewayClient = gatewaySupplier.get();
        if (!isEnabled() || gatewayClient == null) {
            return CompletableFuture.completedFuture(
                    GameAuthResult.error("not_configured", "Game auth not enabled")
            );
        }

        Map<String, Object> payload = Map.of(
                "minecraft_uuid", playerId.toString().replace("-", ""),
                "old_pin", oldPin,
                "new_pin", newPin
        );

        return gatewayClient.sendRequest("auth.change_pin", payload, DEFAULT_REQUEST_TIMEOUT_MS)
                .thenApply(response -> {
                    boolean ok = Boolean.TRUE.equals(response.get("ok"));
                    if (ok) {
                        return GameAuthResult.success();
                    }

                    String errorCode = response.get("error_code") instanceof String code ? code : "unknown";
                    String errorMessage = response.get("error_message") instanceof String message ? message : "PIN change failed";

                    return GameAuthResult.error(errorCode, errorMessage);
                });
    }

    /**
     * Clears all three per-player entries, so a player who rejoins starts with a fresh check.
     */
    public void onPlayerQuit(UUID playerId) {
        authenticatedPlayers.remove(playerId);
        cancelTimeout(playerId);
        pendingStates.remove(playerId);
    }

    public void setPendingState(UUID playerId, GameAuthState state) {
        pendingStates.put(playerId, state);
    }

    public GameAuthState getPendingState(UUID playerId) {
        return pendingStates.get(playerId);
    }

    public void shutdown() {
        authenticatedPlayers.clear();
        // cancel(false) lets an already-running timeout task finish rather than interrupting it.
        pendingTimeouts.values().forEach(f -> f.cancel(false));
        pendingTimeouts.clear();
        pendingStates.clear();
    }

    private void cancelTimeout(UUID playerId) {
        // Removing before cancelling means that a task which already fired and removed its entry
        // yields null here and is skipped.
        ScheduledFuture<?> future = pendingTimeouts.remove(playerId);
        if (future != null) {
            future.cancel(false);
        }
    }
}
