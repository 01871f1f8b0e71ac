/*
 * Implements the admin command root and its status, send, reload, connect, enroll, verify and
 * update subcommands, each a thin wrapper over the command service. Actions that reach the backend
 * print a progress line, start a future from the service and return success at once, then report
 * the outcome from whenComplete. This means the real result arrives after the command has
 * returned. Config and the environment descriptor are fetched from the service on every call
 * rather than cached here. Status and update output are built as label/value line items and
 * rendered in a styled block.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.http.ProofSubmitResponse;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.metrics.VerifiedIngestResponse;
import dev.ua.leavepulse.verified.update.PluginUpdateStatus;
import dev.ua.leavepulse.verified.verification.IdentityMode;
import dev.ua.leavepulse.verified.verification.ProofScope;
import dev.ua.leavepulse.verified.verification.ProofState;
import dev.ua.theroer.magicutils.annotations.CommandInfo;
import dev.ua.theroer.magicutils.annotations.OptionalArgument;
import dev.ua.theroer.magicutils.annotations.ParamName;
import dev.ua.theroer.magicutils.annotations.Sender;
import dev.ua.theroer.magicutils.annotations.SubCommand;
import dev.ua.theroer.magicutils.commands.CommandResult;
import dev.ua.theroer.magicutils.commands.MagicPermissionDefault;
import dev.ua.theroer.magicutils.commands.MagicSender;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Root admin command {@code /leavepulse} (alias {@code /lpa}).
 *
 * <p>It exposes operational and verification actions, including
 * {@code verify <code>} for external proof submission.</p>
 */
@CommandInfo(name = "leavepulse", aliases = "lpa")
public final class LeavePulseCommand extends AbstractVerifiedCommand {
    /**
     * Single source for config, environment descriptor, status snapshot and every asynchronous
     * operation this command starts.
     */
    private final LeavePulseCommandService service;

    public LeavePulseCommand(Platform platform, LeavePulseCommandService service, LoggerCore logger) {
        super(platform, logger);
        this.service = service;
    }

    // ── Status ──────────────────────────────────────────────────────────────────

    public CommandResult execute(@Sender MagicSender sender) {
        // The bare command and the status subcommand produce the same block.
        sendStatus(sender);
        return CommandResult.success();
    }

    @SubCommand(name = "status")
    public CommandResult status(@Sender MagicSender sender) {
        sendStatus(sender);
        return CommandResult.success();
    }

    // ── Admin actions ───────────────────────────────────────────────────────────

    @SubCommand(name = "send")
    public CommandResult send(@Sender MagicSender sender) {
        // Progress is sent before the future starts, so the sender gets feedback even while the
        // backend call is still pending.
        replyKey(sender, "leavepulse.command.leavepulse.send.progress");
        service.triggerSend().whenComplete((response, error) -> {
            if (error != null) {
                replyKey(sender, "leavepulse.command.leavepulse.send.failed",
                        "error", resolveErrorText(sender, error, "leavepulse.word.unknown_error"));
                return;
            }
            // A null response still counts as success and is rendered by formatSendResponse as the
            // empty-success text.
            reply(sender, formatSendResponse(sender, response));
        });
        return CommandResult.success();
    }

    @SubCommand(name = "reload")
    public CommandResult reload(@Sender MagicSender sender) {
        replyKey(sender, "leavepulse.command.leavepulse.reload.progress");
        // The reload future carries no value, so only whether it failed matters.
        service.reload().whenComplete((ignored, error) -> {
            if (error != null) {
                replyKey(sender, "leavepulse.command.leavepulse.reload.failed",
                        "error", resolveErrorText(sender, error, "leavepulse.word.unknown_error"));
                return;
            }
            replyKey(sender, "leavepulse.command.leavepulse.reload.success");
        });
        return CommandResult.success();
    }

    /**
     * Links this Minecraft server to a LeavePulse account using a link code.
     *
     * <p>If a server ID already exists in the local config, a warning is shown instead,
     * and the user has to pass the {@code confirm} keyword as a second parameter to
     * overwrite the existing link.</p>
     */
    @SubCommand(name = "connect")
    public CommandResult connect(@Sender MagicSender sender,
                                  @ParamName("code") String code,
                                  @ParamName("confirm") @OptionalArgument String confirm) {
        if (code == null || code.isBlank()) {
            replyKey(sender, "leavepulse.command.leavepulse.connect.usage");
            return CommandResult.failure(false);
        }

        // Check if already linked — require confirmation before overwriting
        VerifiedConfig currentConfig = service.getConfig();
        // A missing config is treated as unlinked (0), and only a positive server id counts as an
        // existing link.
        long currentServerId = currentConfig != null ? currentConfig.getServerId() : 0L;
        // The keyword is compared case-insensitively. When the argument is omitted, confirm is
        // null and equalsIgnoreCase returns false, so the warning path is taken.
        if (currentServerId > 0L && !"confirm".equalsIgnoreCase(confirm)) {
            // The name lookup only decorates the warning, and resolveError is ignored. For
            // example, name "Survival" with id 42 shows "Survival (ID 42)", while a null or blank
            // name shows "ID 42". Both values are escaped before they go into the rich template,
            // so they cannot add markup tags.
            service.resolveServerName(currentServerId).whenComplete((serverName, resolveError) -> {
                String display = (serverName != null && !serverName.isBlank())
                        ? (serverName + " (ID " + currentServerId + ")")
                        : ("ID " + currentServerId);
                replyRich(sender, trRich(sender, "leavepulse.command.leavepulse.connect.already_linked_warning",
                        "server", escapeMiniText(display),
                        "code", escapeMiniText(code)));
            });
            // Returns success even though nothing was changed; the warning arrives asynchronously.
            return CommandResult.success();
        }

        replyKey(sender, "leavepulse.command.leavepulse.connect.progress");
        service.connect(code).whenComplete((result, error) -> {
            if (error != null) {
                replyKey(sender, "leavepulse.command.leavepulse.connect.failed",
                        "error", resolveErrorText(sender, error, "leavepulse.word.unknown_error"));
                return;
            }

            // Either half of the result may be null. Missing values become the localized unknown
            // word, and the enroll fields go through safeValue.
            var link = result != null ? result.getLinkResult() : null;
            var enroll = result != null ? result.getEnrollResult() : null;
            String serverId = link != null ? String.valueOf(link.getServerId()) : tr(sender, "leavepulse.word.unknown");
            String environmentId = safeValue(sender, enroll != null ? enroll.environment_id : null);
            String authorityStatus = safeValue(sender, enroll != null ? enroll.authority_status : null);

            // Fully connected: both link and enrollment succeeded
            if (result != null && result.isFullyConnected()) {
                replyKey(sender, "leavepulse.command.leavepulse.connect.success_full",
                        "serverId", serverId,
                        "environmentId", environmentId,
                        "status", authorityStatus);
                return;
            }

            // Partial success — enrollment did not complete
            String warning = result != null ? result.getEnrollWarning() : null;
            String warningText = resolveKnownText(sender, warning);
            // The emptiness check uses the raw warning, not the resolved text. A warning resolving
            // to "timed out" yields " (timed out)", and a null or blank warning yields an empty
            // suffix.
            String warningSuffix = (warning != null && !warning.isBlank()) ? " (" + warningText + ")" : "";
            replyKey(sender, "leavepulse.command.leavepulse.connect.success_partial",
                    "serverId", serverId,
                    "warningSuffix", warningSuffix);
        });
        return CommandResult.success();
    }

    /**
     * Registers this Minecraft environment with LeavePulse and reports the
     * environment ID, authority status and active key ID.
     */
    @SubCommand(name = "enroll")
    public CommandResult enroll(@Sender MagicSender sender) {
        replyKey(sender, "leavepulse.command.leavepulse.enroll.progress");
        // Each response field falls back to the unknown word on its own, so a null response still
        // produces a complete success line.
        service.enrollEnvironment().whenComplete((response, error) -> {
            if (error != null) {
                replyKey(sender, "leavepulse.command.leavepulse.enroll.failed",
                        "error", resolveErrorText(sender, error, "leavepulse.word.unknown_error"));
                return;
            }
            replyKey(sender, "leavepulse.command.leavepulse.enroll.success",
                    "environmentId", safeValue(sender, response != null ? response.environment_id : null),
                    "status", safeValue(sender, response != null ? response.authority_status : null),
                    "keyId", safeValue(sender, response != null ? response.active_key_id : null));
        });
        return CommandResult.success();
    }

    // ── Player self-service ─────────────────────────────────────────────────────

    /**
     * Player self-service verification command.
     *
     * <p>Players run {@code /leavepulse verify <code>} (or the short {@code /lpa verify <code>}).
     * The plugin submits the code together with the player's server-side UUID and name
     * to the LeavePulse backend. Without a code, a usage hint is shown.</p>
     *
     * <p><b>Security:</b> the UUID comes from the server, never from the player, so it cannot
     * be spoofed from the client side.</p>
     */
    @SubCommand(name = "verify", permissionDefault = MagicPermissionDefault.TRUE)
    public CommandResult verify(@Sender MagicSender sender,
                                 @ParamName("code") @OptionalArgument String code) {
        // Identity is taken from the sender object on the server side. Both an id and a non-blank
        // name are required before the code is submitted.
        UUID playerId = sender != null ? sender.id() : null;
        String playerName = sender != null ? sender.name() : null;
        if (playerId == null || playerName == null || playerName.isBlank()) {
            replyKey(sender, "leavepulse.command.leavepulse.verify.only_players");
            return CommandResult.failure(false);
        }

        // A missing code is not treated as a failure: the usage hint is shown and the command
        // reports success.
        if (code == null || code.isBlank()) {
            replyVerifyUsage(sender);
            return CommandResult.success();
        }

        replyKey(sender, "leavepulse.command.leavepulse.verify.progress");
        // The player's name from the sender is passed to the success reply as the displayed name;
        // the code itself is never echoed back.
        service.submitProof(code, playerId, playerName).whenComplete((response, error) -> {
            if (error != null) {
                replyVerifyError(sender, error);
                return;
            }
            replyVerifySuccess(sender, response, playerName);
        });
        return CommandResult.success();
    }

    /**
     * Replies with a localized verify error and, if one is configured,
     * a hint about the verification server.
     */
    private void replyVerifyError(MagicSender sender, Throwable error) {
        // errorMessage walks the cause chain, so a wrapped backend error still yields its
        // underlying message.
        String raw = errorMessage(sender, error);
        String message = resolveVerifyErrorMessage(sender, raw);
        // Unlike the usage hint, this reply does not check the identity mode before adding the
        // server line.
        String verificationServer = resolveVerificationServer();

        var rich = new StringBuilder();
        // The message is escaped before it is wrapped in color tags, so backend text cannot inject
        // formatting.
        rich.append("<red>").append(escapeMiniText(message)).append("</red>");
        if (verificationServer != null) {
            rich.append("\n<gray>")
                    .append(escapeMiniText(tr(sender, "leavepulse.command.leavepulse.verify.error.see_server", "server", verificationServer)))
                    .append("</gray>");
        }
        replyRich(sender, rich.toString());
    }

    /**
     * Maps a raw verify error to a localized, player-friendly message.
     * Pure string-matching — no exceptions leak to the player.
     */
    private String resolveVerifyErrorMessage(MagicSender sender, String raw) {
        // Checks run in order and the first match wins. For example, "Code expired: invalid code"
        // maps to expired_code because expiry is tested before the invalid-code pattern.
        // Lowercasing with Locale.ROOT keeps the matching independent of the server's default
        // locale.
        if (raw == null || raw.isBlank()) {
            return resolveGenericVerifyError(sender, null);
        }
        String lower = raw.toLowerCase(Locale.ROOT);

        if (lower.contains("expired") || lower.contains("no longer valid")) {
            return resolveErrorTemplate(sender, "expired_code");
        }
        if (lower.contains("invalid") && lower.contains("code")) {
            return resolveErrorTemplate(sender, "invalid_code");
        }
        if (lower.contains("uuid") && (lower.contains("match") || lower.contains("mismatch"))) {
            return resolveErrorTemplate(sender, "uuid_mismatch");
        }
        if (lower.contains("already linked") || lower.contains("already exists")) {
            return resolveErrorTemplate(sender, "already_linked");
        }
        if (lower.contains("not configured")) {
            return resolveErrorTemplate(sender, "server_not_configured");
        }
        if (lower.contains("conflict") && lower.contains("review")) {
            return resolveErrorTemplate(sender, "conflict_requires_review");
        }
        if (lower.contains("rebind") && lower.contains("review")) {
            return resolveErrorTemplate(sender, "rebind_requires_review");
        }

        // Try the known-text resolver as fallback
        String known = VerifiedMessages.tryResolveKnownText(senderAudience(sender), raw);
        if (known != null && !known.isBlank()) {
            return known;
        }

        // Reached only with a non-blank raw text, so the generic template that embeds the error is
        // used.
        return resolveGenericVerifyError(sender, raw);
    }

    /** Resolves a per-key error template via tr(). */
    private String resolveErrorTemplate(MagicSender sender, String key) {
        return tr(sender, "leavepulse.command.leavepulse.verify.error." + key);
    }

    /** Shows the raw error alongside a generic template when no specific key matches. */
    private String resolveGenericVerifyError(MagicSender sender, String raw) {
        // A blank or null raw text selects the plain template, which carries no error placeholder.
        if (raw != null && !raw.isBlank()) {
            return tr(sender, "leavepulse.command.leavepulse.verify.error.generic", "error", raw);
        }
        return tr(sender, "leavepulse.command.leavepulse.verify.error.generic_plain");
    }

    /**
     * Sends a usage hint directing the player to the LeavePulse website for their code.
     *
     * <p>If the plugin has a configured verification server (non-offline mode), that server
     * is included in the hint so the player knows which server to join.</p>
     */
    private void replyVerifyUsage(MagicSender sender) {
        // resolveWebsiteUrl never ends in a slash, so appending the path produces a single
        // separator.
        String linkUrl = resolveWebsiteUrl() + "/profile/minecraft";
        String verificationServer = resolveVerificationServer();
        boolean isOffline = isOfflineMode();

        var rich = new StringBuilder();
        rich.append(trRich(sender, "leavepulse.command.leavepulse.verify.usage_hint", "url", linkUrl));

        // Verification server section — only shown outside offline mode
        if (verificationServer != null && !isOffline) {
            rich.append("\n<gray>")
                    .append(escapeMiniText(tr(sender, "leavepulse.command.leavepulse.verify.usage_server", "server", verificationServer)))
                    .append("</gray>");
        }

        // Offline mode note
        if (isOffline) {
            rich.append("\n<yellow>")
                    .append(escapeMiniText(tr(sender, "leavepulse.command.leavepulse.verify.usage_offline_note")))
                    .append("</yellow>");
        }

        replyRich(sender, rich.toString());
    }

    /**
     * Returns true if the current environment uses {@code java_offline} or
     * {@code local_only} identity mode.
     */
    private boolean isOfflineMode() {
        // A missing descriptor counts as online, so the server line can still appear.
        var env = service.getEnvironmentDescriptor();
        if (env == null) {
            return false;
        }
        IdentityMode mode = env.identityModeEnum();
        return mode == IdentityMode.JAVA_OFFLINE || mode == IdentityMode.LOCAL_ONLY;
    }

    /**
     * Resolves the LeavePulse website base URL from the plugin's ingest config.
     *
     * <p>The production API host maps to the production website; any other
     * base URL is used as the website.</p>
     */
    private String resolveWebsiteUrl() {
        // A missing config, a missing ingest section or a blank base URL all fall back to the same
        // default website.
        VerifiedConfig config = service.getConfig();
        if (config == null || config.getIngest() == null) {
            return "https://statsplatform.example";
        }
        String baseUrl = config.getIngest().getBaseUrl();
        if (baseUrl == null || baseUrl.isBlank()) {
            return "https://statsplatform.example";
        }
        String trimmed = baseUrl.trim();
        // Map the production API host to the production website
        if (trimmed.contains("api.statsplatform.example")) {
            return "https://statsplatform.example";
        }
        // Otherwise use the base URL as-is, stripping trailing slashes
        return trimmed.replaceFirst("/+$", "");
    }

    /** Returns the configured verification server from linking config, or null. */
    private String resolveVerificationServer() {
        VerifiedConfig config = service.getConfig();
        if (config == null || config.getLinking() == null) {
            return null;
        }
        String server = config.getLinking().getVerificationServer();
        // A blank value is normalized to null, so callers only need a null check; the returned
        // name is trimmed.
        return (server == null || server.isBlank()) ? null : server.trim();
    }

    /**
     * Sends a rich success receipt for the verify command.
     *
     * <p>The receipt includes the player name and a proof badge derived from
     * the backend response. The submitted code is not echoed.</p>
     */
    private void replyVerifySuccess(MagicSender sender, ProofSubmitResponse response, String fallbackName) {
        // Without a response there is nothing to derive a badge from, so the plain success text is
        // used.
        if (response == null) {
            replyRichKey(sender, "leavepulse.command.leavepulse.verify.success");
            return;
        }
        // Show player name + proof badge
        replyRichKey(sender, "leavepulse.command.leavepulse.verify.success_badged",
                "player", fallbackName,
                "badge", deriveProofBadge(sender, response));
    }

    /**
     * Derives a localized badge string from the proof response's {@code proof_scope}
     * and {@code proof_state} fields.
     */
    private String deriveProofBadge(MagicSender sender, ProofSubmitResponse response) {
        if (response == null) {
            return tr(sender, "leavepulse.command.leavepulse.verify.badge.not_verified");
        }
        // The two raw fields are mapped to enums. GLOBAL scope is proven only in PROVIDER_PROVEN
        // state, PROJECT scope is proven in POSSESSION_PROVEN or pending in CANDIDATE, and every
        // other combination shows not verified.
        var scope = ProofScope.fromValue(response.proof_scope);
        var state = ProofState.fromValue(response.proof_state);

        return switch (scope) {
            case GLOBAL -> switch (state) {
                case PROVIDER_PROVEN -> tr(sender, "leavepulse.command.leavepulse.verify.badge.global_proven");
                default -> tr(sender, "leavepulse.command.leavepulse.verify.badge.global_provider");
            };
            case PROJECT -> switch (state) {
                case POSSESSION_PROVEN -> tr(sender, "leavepulse.command.leavepulse.verify.badge.project_proven");
                case CANDIDATE -> tr(sender, "leavepulse.command.leavepulse.verify.badge.pending");
                default -> tr(sender, "leavepulse.command.leavepulse.verify.badge.not_verified");
            };
            default -> tr(sender, "leavepulse.command.leavepulse.verify.badge.not_verified");
        };
    }

    // ── Update actions ──────────────────────────────────────────────────────────

    @SubCommand(name = "update")
    public CommandResult update(@Sender MagicSender sender,
                                @ParamName("action") @OptionalArgument UpdateAction action) {
        // Omitting the argument means STATUS, which shows the status the service returns directly,
        // without waiting on a future.
        UpdateAction resolved = action == null ? UpdateAction.STATUS : action;
        // A switch expression over the enum must cover every constant, so adding an action without
        // a case here fails to compile.
        return switch (resolved) {
            case STATUS -> {
                sendUpdateStatus(sender, service.pluginUpdateStatus());
                yield CommandResult.success();
            }
            case CHECK -> {
                replyKey(sender, "leavepulse.command.leavepulse.update.progress.check");
                service.checkPluginUpdateNow().whenComplete((status, error) -> {
                    if (error != null) {
                        replyKey(sender, "leavepulse.command.leavepulse.update.failed.check",
                                "error", resolveErrorText(sender, error, "leavepulse.word.unknown_error"));
                        return;
                    }
                    sendUpdateStatus(sender, status);
                });
                yield CommandResult.success();
            }
            case APPLY -> {
                replyKey(sender, "leavepulse.command.leavepulse.update.progress.apply");
                service.applyPluginUpdateNow().whenComplete((status, error) -> {
                    if (error != null) {
                        replyKey(sender, "leavepulse.command.leavepulse.update.failed.apply",
                                "error", resolveErrorText(sender, error, "leavepulse.word.unknown_error"));
                        return;
                    }
                    sendUpdateStatus(sender, status);
                });
                yield CommandResult.success();
            }
        };
    }

    /**
     * Actions for the update subcommand; STATUS is used when the argument is absent.
     */
    private enum UpdateAction {
        STATUS,
        CHECK,
        APPLY
    }

    // ── Formatting helpers ──────────────────────────────────────────────────────

    private String formatSendResponse(MagicSender sender, VerifiedIngestResponse response) {
        // A null response gets the empty text; otherwise the accepted value is shown through
        // String.valueOf.
        if (response == null) {
            return tr(sender, "leavepulse.command.leavepulse.send.success.empty");
        }
        return tr(sender, "leavepulse.command.leavepulse.send.success", "accepted", String.valueOf(response.accepted()));
    }

    private void sendUpdateStatus(MagicSender sender, PluginUpdateStatus status) {
        if (status == null) {
            replyKey(sender, "leavepulse.command.leavepulse.update.status.unavailable");
            return;
        }
        // State, current version and channel always appear, falling back to the unknown word.
        // Target and message lines are added only when non-blank, so the block length varies.
        HelpStyle style = resolveHelpStyle();
        List<LineItem> items = new ArrayList<>();
        items.add(item(sender, "leavepulse.command.leavepulse.update.status.label.state", safeValue(sender, status.state())));
        items.add(item(sender, "leavepulse.command.leavepulse.update.status.label.current", safeValue(sender, status.currentVersion())));
        String target = status.targetVersion();
        if (target != null && !target.isBlank()) {
            items.add(item(sender, "leavepulse.command.leavepulse.update.status.label.target", target));
        }
        items.add(item(sender, "leavepulse.command.leavepulse.update.status.label.channel", safeValue(sender, status.channel())));
        String message = status.message();
        if (message != null && !message.isBlank()) {
            items.add(item(sender, "leavepulse.command.leavepulse.update.status.label.message", resolveKnownText(sender, message)));
        }
        block(style)
                .header(tr(sender, "leavepulse.command.leavepulse.update.status.title"))
                .items(items)
                .send(sender);
    }

    private void sendStatus(MagicSender sender) {
        // The snapshot may be null, and each line then falls back on its own. The error line
        // appears only when the snapshot carries a non-blank error.
        LeavePulseService.StatusSnapshot snapshot = service.statusSnapshot();
        HelpStyle style = resolveHelpStyle();
        List<LineItem> items = new ArrayList<>();

        items.add(item(sender, "leavepulse.command.leavepulse.status.label.last_send", formatTimestamp(sender, snapshot != null ? snapshot.getLastSend() : null)));
        items.add(item(sender, "leavepulse.command.leavepulse.status.label.transport", safeValue(sender, snapshot != null ? snapshot.getTransport() : null)));
        items.add(item(sender, "leavepulse.command.leavepulse.status.label.ws", safeValue(sender, snapshot != null ? snapshot.getWs() : null)));

        if (snapshot != null && snapshot.getError() != null && !snapshot.getError().isBlank()) {
            items.add(item(sender, "leavepulse.command.leavepulse.status.label.error", resolveKnownText(sender, snapshot.getError())));
        }

        var env = service.getEnvironmentDescriptor();
        if (env != null) {
            // Rendered as "kind/role family surface", joined by plain string concatenation.
            items.add(item(sender, "leavepulse.command.leavepulse.status.label.env",
                    env.environmentKind()
                            + "/" + env.serverRole()
                            + " " + env.topologyFamily()
                            + " " + env.editionSurface()));
        }

        block(style)
                .header(tr(sender, "leavepulse.command.leavepulse.status.title"))
                .items(items)
                .send(sender);
    }

    /**
     * Null, blank or "never" in any letter case give the localized never word. An ISO-8601 instant
     * is reformatted to second precision in UTC with a literal UTC suffix, and any value that
     * fails to parse is returned untrimmed.
     */
    private String formatTimestamp(MagicSender sender, String value) {
        if (value == null || value.isBlank()) {
            return tr(sender, "leavepulse.word.never");
        }
        String trimmed = value.trim();
        if ("never".equalsIgnoreCase(trimmed)) {
            return tr(sender, "leavepulse.word.never");
        }
        try {
            Instant instant = Instant.parse(trimmed);
            DateTimeFormatter formatter = DateTimeFormatter
                    .ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'")
                    .withZone(ZoneOffset.UTC);
            return formatter.format(instant);
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Keeps the last non-blank message found along the cause chain, so the innermost cause wins.
     * For example, a wrapper saying "failed" caused by an exception saying "timeout" yields
     * "timeout", and a chain with no messages gives the unknown-error word.
     */
    private String errorMessage(MagicSender sender, Throwable error) {
        Throwable current = error;
        String message = null;
        while (current != null) {
            String currentMessage = current.getMessage();
            if (currentMessage != null && !currentMessage.isBlank()) {
                message = currentMessage;
            }
            current = current.getCause();
        }
        return message != null && !message.isBlank() ? message : tr(sender, "leavepulse.word.unknown_error");
    }

    /**
     * Blank strings and null become the unknown word; any other object is shown with
     * String.valueOf, so a Long 7 prints "7".
     */
    private String safeValue(MagicSender sender, Object value) {
        if (value instanceof String stringValue) {
            return stringValue.isBlank() ? tr(sender, "leavepulse.word.unknown") : stringValue;
        }
        return value != null ? String.valueOf(value) : tr(sender, "leavepulse.word.unknown");
    }

}
