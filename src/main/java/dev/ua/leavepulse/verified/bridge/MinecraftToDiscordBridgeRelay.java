/*
 * Relays in-game chat and commands to Discord. After start(), each valid player message is routed
 * through DiscordBridgeState, and any route with content is sent as a one-way "bridge.chat"
 * request through the service's gateway client. Nothing is sent while the mc-to-discord side is
 * off or a native chat adapter is configured. start() closes first, so calling it again replaces
 * the subscription instead of adding a second one.
 */
package dev.ua.leavepulse.verified.bridge;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.theroer.magicutils.platform.ListenerSubscription;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.PlayerMessage;
import dev.ua.theroer.magicutils.platform.PlayerMessageType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class MinecraftToDiscordBridgeRelay implements AutoCloseable {
    private final Platform platform;
    private final LeavePulseService service;
    private final DiscordBridgeState bridgeState;
    /**
     * Starts as a no-op so close() needs no null check, even when start() returned early.
     */
    private ListenerSubscription subscription = ListenerSubscription.noop();

    public MinecraftToDiscordBridgeRelay(
            Platform platform,
            LeavePulseService service,
            DiscordBridgeState bridgeState
    ) {
        this.platform = platform;
        this.service = service;
        this.bridgeState = bridgeState;
    }

    public void start() {
        close();
        if (platform == null || bridgeState == null) {
            return;
        }
        subscription = platform.subscribePlayerMessages(this::onPlayerMessage);
    }

    @Override
    public void close() {
        subscription.close();
        subscription = ListenerSubscription.noop();
    }

    private void onPlayerMessage(PlayerMessage playerMessage) {
        if (playerMessage == null || !playerMessage.isValid()) {
            return;
        }
        if (service == null || service.getGatewayClient() == null || bridgeState == null || !bridgeState.isMcToDiscordEnabled()) {
            return;
        }
        // With carbonchat or chatcontrol configured, relaying is left to the native path, so this
        // listener drops both chat and commands.
        if (bridgeState.isNativeChatAdapter()) {
            return;
        }

        UUID playerId = playerMessage.playerId();
        if (playerId == null) {
            return;
        }

        if (playerMessage.type() == PlayerMessageType.CHAT) {
            handleChat(playerId, playerMessage.playerName(), playerMessage.message());
            return;
        }

        if (playerMessage.type() == PlayerMessageType.COMMAND) {
            handleCommand(playerId, playerMessage.playerName(), playerMessage.message());
        }
    }

    private void handleChat(UUID playerId, String playerName, String message) {
        // Both suppression checks run before routing. The echo check drops chat text that a
        // relayed command from the same player registered in the last 2500 ms.
        if (bridgeState.loopGuard().shouldSuppress(playerId, message)) {
            return;
        }
        if (bridgeState.shouldSuppressMcToDiscordEcho(playerId.toString(), message)) {
            return;
        }
        MinecraftChatRoute route = bridgeState.routeMinecraftChatMessage(message);
        if (!route.hasRelayContent()) {
            return;
        }
        sendBridgeChat(playerId, playerName, route.content());
    }

    private void handleCommand(UUID playerId, String playerName, String commandLine) {
        MinecraftChatRoute route = bridgeState.routeMinecraftCommand(commandLine);
        if (!route.hasRelayContent()) {
            return;
        }
        // Registered before sending, so if matching trimmed text from this player reaches
        // handleChat within 2500 ms, it is dropped rather than relayed twice.
        bridgeState.suppressNextMcToDiscordEcho(playerId.toString(), route.content());
        sendBridgeChat(playerId, playerName, route.content());
    }

    private void sendBridgeChat(UUID playerId, String playerName, String message) {
        // A blank player name also drops the message, because the payload always carries
        // player_name.
        if (playerId == null || playerName == null || playerName.isBlank() || message == null || message.isBlank()) {
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("player_id", playerId.toString());
        payload.put("player_name", playerName);
        payload.put("message", message);
        // Fire-and-forget: a failure of the returned future is mapped to null and not reported to
        // the caller.
        service.getGatewayClient()
                .sendOneWayRequest("bridge.chat", payload, 2000L)
                .exceptionally(ignored -> null);
    }
}
