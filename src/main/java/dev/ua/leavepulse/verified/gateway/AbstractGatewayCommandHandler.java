/*
 * Receives gateway commands as a type string plus a payload map and answers each with a future
 * GatewayCommandResult. handle sends each type to one handler method, and anything it does not
 * recognise gets an unsupported result. The maintenance, whitelist and team-sync services are
 * injected through setters after construction. When one of them is absent, its commands complete
 * at once with an unsupported or error result instead of failing. Work that touches online players
 * goes through runOnMain, and subclasses supply avatar and MOTD handling and may override the
 * bridge hooks.
 */
package dev.ua.leavepulse.verified.gateway;

import dev.ua.leavepulse.verified.bridge.DiscordBridgeChatMessage;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.maintenance.MaintenanceController;
import dev.ua.leavepulse.verified.permissions.VerifiedPermissions;
import dev.ua.leavepulse.verified.team.LuckPermsTeamSyncService;
import dev.ua.leavepulse.verified.whitelist.WhitelistNotifyMessage;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

public abstract class AbstractGatewayCommandHandler implements GatewayCommandHandler {

    /**
     * Most commands exist in two spellings, a bare name and an "agent.cmd." form, and handle
     * treats both members of a pair alike. Whitelist sync, whitelist notify, bridge config, the
     * Discord message command and the two team-role commands have only one spelling.
     */
    protected static final String CMD_AVATAR_SET = "avatar.set";
    protected static final String CMD_AGENT_AVATAR_SET = "agent.cmd.avatar.set";
    protected static final String CMD_MOTD_SET = "motd.set";
    protected static final String CMD_AGENT_MOTD_SET = "agent.cmd.motd.set";
    protected static final String CMD_MAINTENANCE_SET = "maintenance.set";
    protected static final String CMD_AGENT_MAINTENANCE_SET = "agent.cmd.maintenance.set";
    protected static final String CMD_MAINTENANCE_STATUS = "maintenance.status";
    protected static final String CMD_AGENT_MAINTENANCE_STATUS = "agent.cmd.maintenance.status";
    protected static final String CMD_WHITELIST_SYNC = "whitelist.sync";
    protected static final String CMD_WHITELIST_SNAPSHOT = "whitelist.snapshot";
    protected static final String CMD_AGENT_WHITELIST_SNAPSHOT = "agent.cmd.whitelist.snapshot";
    protected static final String CMD_WHITELIST_PATCH = "whitelist.patch";
    protected static final String CMD_AGENT_WHITELIST_PATCH = "agent.cmd.whitelist.patch";
    protected static final String CMD_WHITELIST_IMPORT_PULL = "whitelist.import.pull";
    protected static final String CMD_AGENT_WHITELIST_IMPORT_PULL = "agent.cmd.whitelist.import.pull";
    protected static final String CMD_WHITELIST_NOTIFY = "whitelist.notify";
    protected static final String WHITELIST_NOTIFY_PERMISSION = "leavepulse.whitelist.notify";
    protected static final String CMD_AGENT_BRIDGE_CONFIG = "agent.cmd.bridge.config";
    protected static final String CMD_AGENT_BRIDGE_DISCORD_MESSAGE = "agent.cmd.bridge.discord_message";
    protected static final String CMD_TEAM_ROLE_SNAPSHOT = "agent.cmd.team.role.snapshot";
    protected static final String CMD_TEAM_ROLE_RECONCILE = "agent.cmd.team.role.reconcile";

    protected final Platform platform;
    protected final LoggerCore logger;
    protected final DiscordBridgeState bridgeState;

    /**
     * Volatile so that a service set on one thread after construction is visible to handlers
     * running on another; null means the feature is off.
     */
    private volatile MaintenanceController maintenanceController;
    private volatile WhitelistService whitelistService;
    private volatile LuckPermsTeamSyncService teamSyncService;

    protected AbstractGatewayCommandHandler(Platform platform, LoggerCore logger, DiscordBridgeState bridgeState) {
        this.platform = platform;
        this.logger = logger;
        this.bridgeState = bridgeState;
    }

    /**
     * Callable at any time, and passing null makes the maintenance commands answer unsupported
     * again; the other two setters behave the same for their features.
     */
    public void setMaintenanceController(MaintenanceController maintenanceController) {
        this.maintenanceController = maintenanceController;
    }

    public void setWhitelistService(WhitelistService whitelistService) {
        this.whitelistService = whitelistService;
    }

    public void setTeamSyncService(LuckPermsTeamSyncService teamSyncService) {
        this.teamSyncService = teamSyncService;
    }

    protected final MaintenanceController maintenanceController() {
        return maintenanceController;
    }

    protected final WhitelistService whitelistService() {
        return whitelistService;
    }

    protected final LuckPermsTeamSyncService teamSyncService() {
        return teamSyncService;
    }

    /**
     * Matching is exact and case-sensitive, and the first matching branch wins. A null type fails
     * every equals check and reaches the unsupported result rather than throwing.
     */
    @Override
    public CompletableFuture<GatewayCommandResult> handle(String type, Map<String, Object> payload) {
        if (CMD_AVATAR_SET.equals(type) || CMD_AGENT_AVATAR_SET.equals(type)) {
            return handleAvatarCommand(payload);
        }
        if (CMD_MOTD_SET.equals(type) || CMD_AGENT_MOTD_SET.equals(type)) {
            return handleMotdCommand(payload);
        }
        if (CMD_MAINTENANCE_SET.equals(type) || CMD_AGENT_MAINTENANCE_SET.equals(type)) {
            return handleMaintenanceCommand(payload);
        }
        if (CMD_MAINTENANCE_STATUS.equals(type) || CMD_AGENT_MAINTENANCE_STATUS.equals(type)) {
            return handleMaintenanceStatusCommand();
        }
        if (CMD_WHITELIST_SNAPSHOT.equals(type) || CMD_AGENT_WHITELIST_SNAPSHOT.equals(type)) {
            return handleWhitelistSnapshot(payload);
        }
        if (CMD_WHITELIST_PATCH.equals(type) || CMD_AGENT_WHITELIST_PATCH.equals(type)) {
            return handleWhitelistPatch(payload);
        }
        if (CMD_WHITELIST_IMPORT_PULL.equals(type) || CMD_AGENT_WHITELIST_IMPORT_PULL.equals(type)) {
            return handleWhitelistImportPull(payload);
        }
        if (CMD_WHITELIST_SYNC.equals(type)) {
            return handleWhitelistSync();
        }
        if (CMD_WHITELIST_NOTIFY.equals(type)) {
            return handleWhitelistNotifyCommand(payload);
        }
        if (CMD_AGENT_BRIDGE_CONFIG.equals(type)) {
            return handleBridgeConfig(payload);
        }
        if (CMD_AGENT_BRIDGE_DISCORD_MESSAGE.equals(type)) {
            return handleBridgeDiscordMessageCommand(payload);
        }
        if (CMD_TEAM_ROLE_SNAPSHOT.equals(type)) {
            return handleTeamRoleSnapshot(payload);
        }
        if (CMD_TEAM_ROLE_RECONCILE.equals(type)) {
            return handleTeamRoleReconcile(payload);
        }
        return CompletableFuture.completedFuture(GatewayCommandResult.unsupported("Unknown command"));
    }

    protected abstract CompletableFuture<GatewayCommandResult> handleAvatarCommand(Map<String, Object> payload);

    protected abstract CompletableFuture<GatewayCommandResult> handleMotdCommand(Map<String, Object> payload);

    protected CompletableFuture<GatewayCommandResult> handleMaintenanceCommand(Map<String, Object> payload) {
        // The field is read once into a local so that a concurrent setter cannot swap it between
        // the null check and the call.
        MaintenanceController controller = maintenanceController();
        if (controller == null) {
            return CompletableFuture.completedFuture(GatewayCommandResult.unsupported("maintenance unsupported"));
        }
        // enabled is true only when the payload holds a Boolean true. A missing key, a String
        // "true" or a null payload all lead to disable.
        boolean enabled = payload != null
                && payload.get("enabled") instanceof Boolean value
                && value;
        // A missing or non-string message becomes an empty string. It is used only when enabling,
        // because disable takes no message.
        String message = payload != null
                && payload.get("message") instanceof String value
                ? value.trim()
                : "";
        CompletableFuture<MaintenanceController.ChangeResult> future = enabled
                ? controller.enable(message)
                : controller.disable();
        // Map.of rejects null values, so a null message from the controller throws inside
        // thenApply and ends up as an error result. exceptionally ensures the returned future
        // completes with a result instead of completing exceptionally.
        return future.thenApply(result -> GatewayCommandResult.ok(
                        Map.of(
                                "enabled", result.enabled(),
                                "message", result.message(),
                                "affected_players", result.affectedPlayers(),
                                "changed", result.changed()
                        )))
                .exceptionally(err -> GatewayCommandResult.error(err.getMessage()));
    }

    protected CompletableFuture<GatewayCommandResult> handleMaintenanceStatusCommand() {
        MaintenanceController controller = maintenanceController();
        if (controller == null) {
            return CompletableFuture.completedFuture(GatewayCommandResult.unsupported("maintenance unsupported"));
        }
        // Read-only counterpart of the maintenance command; it reports only the enabled flag and
        // the message.
        return controller.status()
                .thenApply(snapshot -> GatewayCommandResult.ok(
                        Map.of(
                                "enabled", snapshot.enabled(),
                                "message", snapshot.message()
                        )))
                .exceptionally(err -> GatewayCommandResult.error(err.getMessage()));
    }

    /**
     * With delivery_mode "direct_player" (any case), the message goes to one player found by
     * findTargetAudience. An absent player is still an ok result with status target_missing. Any
     * other mode broadcasts to each online player who passes hasWhitelistNotifyPermission; with
     * three such players online, notified_count is 3.
     */
    protected CompletableFuture<GatewayCommandResult> handleWhitelistNotifyCommand(Map<String, Object> payload) {
        if (payload == null) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("no payload"));
        }
        // The component and the delivery mode are derived from the payload before the hop to the
        // main thread; only sending runs inside runOnMain.
        Component component = WhitelistNotifyMessage.fromPayload(payload).toComponent();
        String deliveryMode = payload.get("delivery_mode") instanceof String mode ? mode.trim() : "";
        return runOnMain(() -> {
            if (platform == null) {
                return GatewayCommandResult.error("platform not available");
            }
            if ("direct_player".equalsIgnoreCase(deliveryMode)) {
                Audience target = findTargetAudience(payload);
                if (target == null) {
                    return GatewayCommandResult.ok(Map.of(
                            "status", "target_missing",
                            "notified_count", 0
                    ));
                }
                target.send(component);
                return GatewayCommandResult.ok(Map.of(
                        "status", "notified",
                        "notified_count", 1
                ));
            } else {
                int notifiedCount = 0;
                for (Audience audience : platform.onlinePlayers()) {
                    if (hasWhitelistNotifyPermission(audience)) {
                        audience.send(component);
                        notifiedCount++;
                    }
                }
                return GatewayCommandResult.ok(Map.of(
                        "status", "notified",
                        "notified_count", notifiedCount
                ));
            }
        });
    }

    /**
     * The UUID is tried first and the nick only afterwards. A blank or malformed UUID falls
     * through to the nick, which is matched case-insensitively, so a nick of "Steve" finds a
     * player named "steve". The result is null when neither matches or when the platform or
     * payload is missing.
     */
    protected Audience findTargetAudience(Map<String, Object> payload) {
        if (platform == null || payload == null) return null;
        String rawUuid = payload.get("minecraft_uuid") instanceof String value ? value.trim() : "";
        if (!rawUuid.isBlank()) {
            try {
                UUID uuid = UUID.fromString(rawUuid);
                for (Audience audience : platform.onlinePlayers()) {
                    if (uuid.equals(audience.id())) {
                        return audience;
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        String nick = payload.get("minecraft_nick") instanceof String value ? value.trim() : "";
        if (nick.isBlank()) return null;
        for (Audience audience : platform.onlinePlayers()) {
            if (audience.name() != null && audience.name().equalsIgnoreCase(nick)) {
                return audience;
            }
        }
        return null;
    }

    /**
     * When the spoof text is blank after trimming, the chat's own component is used unchanged.
     * Otherwise a plain chat-style line is built: name "Alex" and text " hi " give "<Alex> hi".
     */
    protected Component buildVirtualSpoofMessage(DiscordBridgeChatMessage chat, String spoofContent) {
        if (chat == null) {
            return Component.text("");
        }
        String rendered = spoofContent != null ? spoofContent.trim() : "";
        if (rendered.isBlank()) {
            return chat.toComponent();
        }
        return Component.text("<" + chat.preferredMinecraftName() + "> " + rendered);
    }

    /**
     * A disabled or absent bridge gives an ok result with status "ignored", not an error. On the
     * main thread the steps run in order: the beforeBridgeDiscordMessage hook, then plain mode,
     * then trySpoofLinkedPlayer, and finally a virtual spoof broadcast. Each step can end
     * handling.
     */
    protected CompletableFuture<GatewayCommandResult> handleBridgeDiscordMessageCommand(Map<String, Object> payload) {
        if (bridgeState == null || !bridgeState.isDiscordToMcEnabled()) {
            return CompletableFuture.completedFuture(GatewayCommandResult.ok(Map.of("status", "ignored")));
        }
        DiscordBridgeChatMessage chat = DiscordBridgeChatMessage.fromPayload(payload);
        // The trimmed raw content is kept as the fallback when the spoof template renders blank.
        String content = chat.content() != null ? chat.content().trim() : "";
        return runOnMain(() -> {
            if (platform == null) {
                return GatewayCommandResult.error("platform not available");
            }
            // Runs before the mode checks, so a subclass can stop or answer a message in either
            // mode.
            GatewayCommandResult earlyResult = beforeBridgeDiscordMessage(chat);
            if (earlyResult != null) {
                return earlyResult;
            }
            if (bridgeState.isDiscordToMcPlainMode()) {
                String plainTemplate = bridgeState.discordToMcPlainFormat();
                Component plainMessage = Component.text(chat.renderTemplate(plainTemplate));
                // Plain mode sends to every online player with no permission check and never
                // reaches the spoof hook.
                platform.onlinePlayers().forEach(aud -> aud.send(plainMessage));
                return GatewayCommandResult.ok(Map.of("status", "sent_plain"));
            }

            String spoofContent = chat.renderTemplate(bridgeState.discordToMcSpoofContentFormat()).trim();
            if (spoofContent.isBlank()) {
                spoofContent = content;
            }
            // A non-null result means a subclass delivered the message some other way; null falls
            // through to the virtual broadcast below.
            GatewayCommandResult spoofResult = trySpoofLinkedPlayer(chat, spoofContent);
            if (spoofResult != null) {
                return spoofResult;
            }

            Component virtualSpoofMessage = buildVirtualSpoofMessage(chat, spoofContent);
            platform.onlinePlayers().forEach(aud -> aud.send(virtualSpoofMessage));
            return GatewayCommandResult.ok(Map.of("status", "sent_virtual_spoof"));
        });
    }

    /**
     * Runs on the main thread. A non-null return ends handling with that result, while the default
     * null lets processing continue.
     */
    protected GatewayCommandResult beforeBridgeDiscordMessage(DiscordBridgeChatMessage chat) {
        return null;
    }

    /**
     * Default null means "not handled", which makes the caller broadcast a virtual spoof line to
     * all online players.
     */
    protected GatewayCommandResult trySpoofLinkedPlayer(DiscordBridgeChatMessage chat, String spoofContent) {
        return null;
    }

    /**
     * A missing whitelist service yields an error result, whereas a missing maintenance controller
     * yields unsupported. refresh's own value is discarded.
     */
    protected CompletableFuture<GatewayCommandResult> handleWhitelistSync() {
        WhitelistService service = whitelistService();
        if (service == null) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("whitelist disabled"));
        }
        return service.refresh()
                .thenApply(unused -> GatewayCommandResult.ok(Map.of("status", "synced")))
                .exceptionally(err -> GatewayCommandResult.error(err.getMessage()));
    }

    protected CompletableFuture<GatewayCommandResult> handleWhitelistSnapshot(Map<String, Object> payload) {
        WhitelistService service = whitelistService();
        if (service == null) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("whitelist disabled"));
        }
        // The payload is handed to the service as is; only success or failure shapes the reply.
        return service.applySnapshotCommand(payload)
                .thenApply(unused -> GatewayCommandResult.ok(Map.of("status", "snapshotted")))
                .exceptionally(err -> GatewayCommandResult.error(err.getMessage()));
    }

    protected CompletableFuture<GatewayCommandResult> handleWhitelistPatch(Map<String, Object> payload) {
        WhitelistService service = whitelistService();
        if (service == null) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("whitelist disabled"));
        }
        return service.applyPatchCommand(payload)
                .thenApply(unused -> GatewayCommandResult.ok(Map.of("status", "patched")))
                .exceptionally(err -> GatewayCommandResult.error(err.getMessage()));
    }

    protected CompletableFuture<GatewayCommandResult> handleWhitelistImportPull(Map<String, Object> payload) {
        WhitelistService service = whitelistService();
        if (service == null) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("whitelist disabled"));
        }
        // The token is required. A missing, non-string or blank token fails at once without
        // touching the service.
        String token = payload != null && payload.get("token") instanceof String value ? value.trim() : "";
        if (token.isBlank()) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("token is missing"));
        }
        // The "minecraft" default applies only when the key is missing or not a String; a blank
        // string stays blank after trim.
        String source = payload != null && payload.get("source") instanceof String value ? value.trim() : "minecraft";
        // Any Number is truncated by intValue and clamped to at least 1, so 0 or -5 become 1 and
        // 2.9 becomes 2. A missing value uses the service default.
        int batchSize = payload != null && payload.get("batch_size") instanceof Number value
                ? Math.max(1, value.intValue())
                : WhitelistService.DEFAULT_IMPORT_BATCH_SIZE;
        // The service's result map becomes the reply payload directly; a null map becomes empty
        // through GatewayCommandResult.ok.
        return service.sendLocalWhitelistImport(token, source, batchSize)
                .thenApply(GatewayCommandResult::ok)
                .exceptionally(err -> GatewayCommandResult.error(err.getMessage()));
    }

    /**
     * Reports "configured" even when there is no bridge state, in which case nothing was applied.
     */
    protected CompletableFuture<GatewayCommandResult> handleBridgeConfig(Map<String, Object> payload) {
        if (bridgeState != null) {
            bridgeState.applyConfig(payload);
        }
        return CompletableFuture.completedFuture(GatewayCommandResult.ok(Map.of("status", "configured")));
    }

    protected CompletableFuture<GatewayCommandResult> handleTeamRoleSnapshot(Map<String, Object> payload) {
        LuckPermsTeamSyncService service = teamSyncService();
        if (service == null) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("team sync disabled"));
        }
        // The service's future is returned without an exceptionally stage, so how a failure is
        // reported is left to the team-sync service.
        return service.handleSnapshotCommand(payload);
    }

    protected CompletableFuture<GatewayCommandResult> handleTeamRoleReconcile(Map<String, Object> payload) {
        LuckPermsTeamSyncService service = teamSyncService();
        if (service == null) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("team sync disabled"));
        }
        return service.handleReconcileCommand(payload);
    }

    /**
     * There are two layers of conversion. The try/catch turns an exception from the supplier into
     * an error result on the main thread, and exceptionally covers a failure of Tasks.callOnMain
     * itself. Callers get a future that completes with a result.
     */
    protected CompletableFuture<GatewayCommandResult> runOnMain(Supplier<GatewayCommandResult> supplier) {
        return Tasks.callOnMain(platform, () -> {
            try {
                return supplier.get();
            } catch (Exception ex) {
                return GatewayCommandResult.error(ex.getMessage());
            }
        }).exceptionally(err -> GatewayCommandResult.error(err.getMessage()));
    }

    /**
     * Used only by the broadcast branch of whitelist notify; subclasses may override it to change
     * who receives those messages.
     */
    protected boolean hasWhitelistNotifyPermission(Audience audience) {
        return VerifiedPermissions.hasWhitelistNotify(audience);
    }

    /**
     * Null-safe; a missing logger or a null message is skipped quietly. logInfo below follows the
     * same rule.
     */
    protected void logWarn(String message) {
        if (logger != null && message != null) {
            logger.warn(message);
        }
    }

    protected void logInfo(String message) {
        if (logger != null && message != null) {
            logger.info(message);
        }
    }
}
