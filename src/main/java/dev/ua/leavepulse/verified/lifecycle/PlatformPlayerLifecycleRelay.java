/*
 * Relays platform player join and leave events to playtime tracking, the service, and a gateway
 * bridge event, and schedules a delayed in-game linking prompt for players whose verified stats
 * are not found. start subscribes onPlayerLifecycle to the platform, and close drops that
 * subscription and stops the scheduler, after which pending prompts no longer run. A join updates
 * playtime, remembers the player, sends "player_join" with delta 1 to the bridge and then the
 * service, and schedules the prompt. A leave updates playtime and sends "player_leave" with delta
 * -1. The delayed task does its lookups on the scheduler thread and hands only the final send to
 * the main thread.
 */
package dev.ua.leavepulse.verified.lifecycle;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.http.VerifiedPlayerStatsSnapshot;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.metrics.PlaytimeTracker;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.ListenerSubscription;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.PlayerLifecycle;
import dev.ua.theroer.magicutils.platform.PlayerLifecycleType;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("DuplicatedCode")
public final class PlatformPlayerLifecycleRelay implements AutoCloseable {
    private final Platform platform;
    private final LeavePulseService service;
    private final PlaytimeTracker playtime;
    private final DiscordBridgeState bridgeState;
    /**
     * This single thread belongs to the relay for delayed prompts. It is created once in the
     * constructor and shut down only by close, so start can be called again without recreating it.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Starting as a no-op lets start and close call close on it without a null check.
     */
    private ListenerSubscription subscription = ListenerSubscription.noop();

    public PlatformPlayerLifecycleRelay(
            Platform platform,
            LeavePulseService service,
            PlaytimeTracker playtime,
            DiscordBridgeState bridgeState
    ) {
        this.platform = platform;
        this.service = service;
        this.playtime = playtime;
        this.bridgeState = bridgeState;
        this.scheduler = TaskSchedulers.newSingleThreadScheduler("leavepulse-link-notify");
    }

    public void start() {
        // Drop any previous subscription without shutting down the notification scheduler.
        subscription.close();
        subscription = ListenerSubscription.noop();
        // With a null platform the no-op subscription stays in place, so no lifecycle events are
        // ever received.
        if (platform == null) {
            return;
        }
        subscription = platform.subscribePlayerLifecycle(this::onPlayerLifecycle);
    }

    @Override
    public void close() {
        subscription.close();
        subscription = ListenerSubscription.noop();
        scheduler.shutdownNow();
    }

    @SuppressWarnings("IfCanBeSwitch")
    private void onPlayerLifecycle(PlayerLifecycle lifecycle) {
        // Invalid events and events without a player id are dropped before any side effect,
        // because every call below keys on the id string.
        if (lifecycle == null || !lifecycle.isValid() || lifecycle.playerId() == null) {
            return;
        }
        UUID playerId = lifecycle.playerId();
        String playerName = lifecycle.playerName();
        if (lifecycle.type() == PlayerLifecycleType.JOIN) {
            if (playtime != null) {
                playtime.onJoin(playerId.toString());
            }
            if (service != null) {
                service.rememberVerifiedPlayer(playerId.toString(), playerName);
            }
            // The online delta is 1 here and -1 on leave. The bridge event goes out before the
            // service notification.
            notifyBridgeEvent("player_join", playerId, playerName, 1);
            notifyService("player_join", playerId, playerName, 1);
            scheduleJoinLinkNotification(playerId, playerName);
            return;
        }
        // Lifecycle types other than JOIN and LEAVE fall through and are ignored.
        if (lifecycle.type() == PlayerLifecycleType.LEAVE) {
            if (playtime != null) {
                playtime.onQuit(playerId.toString());
            }
            notifyBridgeEvent("player_leave", playerId, playerName, -1);
            notifyService("player_leave", playerId, playerName, -1);
        }
    }

    private void scheduleJoinLinkNotification(UUID playerId, String playerName) {
        if (service == null || platform == null) {
            return;
        }
        VerifiedConfig config = service.getConfig();
        if (config == null || config.getLinking() == null || config.getLinking().getJoinNotify() == null) {
            return;
        }

        VerifiedConfig.JoinNotify notify = config.getLinking().getJoinNotify();
        if (!notify.isEnabled()) {
            return;
        }

        // A null mode counts as "always". The mode is trimmed and lowercased, so " Whitelist_Only
        // " matches. Only "whitelist_only" is checked, and it suppresses the prompt when no
        // gateway is configured; any other value schedules normally.
        String mode = notify.getMode() != null ? notify.getMode().trim().toLowerCase() : "always";
        if ("whitelist_only".equals(mode) && !config.isGatewayConfigured()) {
            return;
        }

        // The delay is clamped to at least one second, so 0 or -5 become 1 and 10 stays 10.
        int delaySec = Math.max(1, notify.getDelaySeconds());
        // The task keeps the config object captured here, even if the service's config changes
        // during the delay.
        scheduler.schedule(
                () -> sendJoinLinkNotification(playerId, playerName, config),
                delaySec,
                TimeUnit.SECONDS
        );
    }

    private void sendJoinLinkNotification(UUID playerId, String playerName, VerifiedConfig config) {
        if (service == null || platform == null) {
            return;
        }
        // This runs on the scheduler thread. A non-null snapshot with found() true ends the task
        // with no prompt, while null stats or a not-found result go on to prompt.
        VerifiedPlayerStatsSnapshot stats = service.getVerifiedPlayerStats(playerId.toString(), playerName);
        if (stats != null && stats.found()) {
            return;
        }

        // The player may have left during the delay; if no matching online audience exists,
        // nothing is sent.
        Audience target = findOnlinePlayer(playerId);
        if (target == null) {
            return;
        }

        String authBaseUrl = resolveWebsiteUrl(config);
        // This relies on the linking section that was checked before scheduling on this same
        // config object.
        String verificationServer = config.getLinking().getVerificationServer();
        // The url is the resolved site root plus "/profile/minecraft". A null name and a null or
        // blank server become empty strings, because Map.of rejects null values.
        String message = VerifiedMessages.raw(
                target,
                "leavepulse.command.leavepulse.join_notify.message",
                Map.of(
                        "player", playerName != null ? playerName : "",
                        "url", authBaseUrl + "/profile/minecraft",
                        "server", verificationServer != null && !verificationServer.isBlank() ? verificationServer : "",
                        "command", "/leavepulse verify <code>"
                )
        );

        // Only the send runs on the main thread; the stats lookup and player search above ran on
        // the scheduler thread.
        platform.runOnMain(() -> target.send(MessageParser.parseSmart(message)));
    }

    private Audience findOnlinePlayer(UUID playerId) {
        if (platform == null || playerId == null) {
            return null;
        }
        // Linear scan of the online players that skips null entries and returns the first whose id
        // equals the player id.
        for (Audience audience : platform.onlinePlayers()) {
            if (audience == null) {
                continue;
            }
            if (playerId.equals(audience.id())) {
                return audience;
            }
        }
        return null;
    }

    private String resolveWebsiteUrl(VerifiedConfig config) {
        if (config != null && config.getIngest() != null) {
            String baseUrl = config.getIngest().getBaseUrl();
            if (baseUrl != null && !baseUrl.isBlank()) {
                String trimmed = baseUrl.trim();
                if (trimmed.contains("api.leavepulse.com")) {
                    return "https://leavepulse.com";
                }
                return trimmed.replaceFirst("/+$", "");
            }
        }
        return "https://leavepulse.com";
    }

    private void notifyService(String eventType, UUID playerId, String playerName, Integer onlineDelta) {
        if (service == null || playerId == null) {
            return;
        }
        service.notifyPlayerEvent(eventType, playerId.toString(), playerName, onlineDelta);
    }

    /**
     * The event is sent only when the bridge enables Minecraft-to-Discord forwarding for this
     * event type and a gateway client exists. The payload keeps insertion order and leaves out
     * online_delta when it is null. Asynchronous failures of the returned future are swallowed by
     * exceptionally, so they never reach the lifecycle handler.
     */
    private void notifyBridgeEvent(String eventType, UUID playerId, String playerName, Integer onlineDelta) {
        if (bridgeState == null || !bridgeState.isMcToDiscordEventEnabled(eventType)) {
            return;
        }
        if (service == null || service.getGatewayClient() == null || playerId == null) {
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("event_type", eventType);
        payload.put("player_id", playerId.toString());
        payload.put("player_name", playerName);
        if (onlineDelta != null) {
            payload.put("online_delta", onlineDelta);
        }
        service.getGatewayClient()
                .sendOneWayRequest("bridge.event", payload, 2000L)
                .exceptionally(ex -> null);
    }
}
