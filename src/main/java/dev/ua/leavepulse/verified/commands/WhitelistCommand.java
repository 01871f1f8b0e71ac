/*
 * Whitelist command, aliased as wl, for browsing applications and changing their status. The work
 * is split across four helpers built around this command instance. The facade fetches data and
 * checks the configuration, the lookup resolves ids, the status updater normalizes and applies
 * statuses, and the renderer formats output. Fetch calls take a callback that runs when data
 * arrives. A false return from the facade means the request was not started, and the command then
 * returns failure. A nickname, a "nick:id" suggestion or an id can all select an application,
 * except in the status subcommand, which needs a numeric id.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.whitelist.WhitelistApplication;
import dev.ua.leavepulse.verified.whitelist.WhitelistApplicationsResponse;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.annotations.CommandInfo;
import dev.ua.theroer.magicutils.annotations.DefaultValue;
import dev.ua.theroer.magicutils.annotations.OptionalArgument;
import dev.ua.theroer.magicutils.annotations.ParamName;
import dev.ua.theroer.magicutils.annotations.Sender;
import dev.ua.theroer.magicutils.annotations.SubCommand;
import dev.ua.theroer.magicutils.annotations.Suggest;
import dev.ua.theroer.magicutils.commands.CommandResult;
import dev.ua.theroer.magicutils.commands.MagicSender;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.List;
import java.util.Locale;

@CommandInfo(name = "whitelist", aliases = { "wl" })
public final class WhitelistCommand extends AbstractVerifiedCommand {
    private final WhitelistCommandFacade facade;
    private final WhitelistApplicationLookup lookup;
    private final WhitelistStatusUpdater statusUpdater;
    private final WhitelistCommandRenderer renderer;

    public WhitelistCommand(Platform platform,
                            WhitelistService whitelistService,
                            LoggerCore logger) {
        super(platform, logger);
        // Each helper receives this command, so helpers can send replies through it.
        this.facade = new WhitelistCommandFacade(this, whitelistService);
        this.lookup = new WhitelistApplicationLookup(whitelistService);
        this.statusUpdater = new WhitelistStatusUpdater(this, whitelistService);
        this.renderer = new WhitelistCommandRenderer(this, whitelistService);
    }

    // The bare command shows page 1 of the pending summary.
    public CommandResult execute(@Sender MagicSender sender) {
        if (!facade.fetchPending(
                sender,
                tr(sender, "leavepulse.command.whitelist.pending.loading"),
                response -> renderer.sendSummary(sender, response, "pending", 1)
        )) {
            return CommandResult.failure(false);
        }
        return CommandResult.success();
    }

    @SubCommand(name = "find")
    public CommandResult find(@Sender MagicSender sender,
                              @ParamName("query") @Suggest("getWhitelistApplicantSuggestions") String query,
                              @ParamName("action") @OptionalArgument @Suggest("getWhitelistActionSuggestions") String action,
                              @ParamName("reason") @OptionalArgument String reason) {
        if (query == null || query.isBlank()) {
            replyKey(sender, "leavepulse.command.whitelist.find.usage");
            return CommandResult.failure(false);
        }
        // With an action, find becomes a status change. The action is normalized first, and an
        // empty or disallowed result is reported as an unknown status.
        if (action != null && !action.isBlank()) {
            String normalized = statusUpdater.normalizeAction(action);
            if (normalized == null || normalized.isBlank()) {
                replyKey(sender, "leavepulse.command.whitelist.unknown_status", "status", action);
                return CommandResult.failure(false);
            }
            if (!statusUpdater.isAllowedStatus(normalized)) {
                replyKey(sender, "leavepulse.command.whitelist.unknown_status", "status", action);
                return CommandResult.failure(false);
            }
            String safeReason = reason != null ? reason : "";
            // No loading text is passed here, so only the final result is shown.
            if (!facade.fetchAllApplications(sender, null, response -> {
                if (response == null || response.applications == null || response.applications.isEmpty()) {
                    replyKey(sender, "leavepulse.command.whitelist.no_requests");
                    return;
                }
                // Resolves against every application, not just the pending ones, so any
                // application can have its status changed.
                WhitelistApplicationLookup.Resolution resolution = lookup.resolveApplicationId(query, response.applications, senderAudience(sender));
                if (resolution.hasError()) {
                    reply(sender, resolution.errorMessage());
                    return;
                }
                String resolvedId = resolution.applicationId();
                // This guard is reached when the resolution carries no id and no error.
                if (resolvedId == null || resolvedId.isBlank()) {
                    return;
                }
                // When no application has the resolved id, the status check is skipped and the
                // update receives the id as resolved, which may be the raw query.
                WhitelistApplication match = lookup.findById(response.applications, resolvedId);
                if (match != null) {
                    String current = statusUpdater.normalizeStatus(match.status);
                    // Both sides are normalized before comparing, so asking for an application's
                    // current status sends a reply instead of an update.
                    if (current.equals(statusUpdater.normalizeStatus(normalized))) {
                        replyKey(sender, "leavepulse.command.whitelist.already_status",
                                "applicationId", resolvedId,
                                "status", statusUpdater.statusLabel(sender, current));
                        return;
                    }
                }
                statusUpdater.update(sender, resolvedId, normalized, safeReason);
            })) {
                return CommandResult.failure(false);
            }
            return CommandResult.success();
        } else {
            if (!facade.fetchAllApplications(
                    sender,
                    tr(sender, "leavepulse.command.whitelist.all.loading"),
                    response -> {
                        if (response == null || response.applications == null || response.applications.isEmpty()) {
                            replyKey(sender, "leavepulse.command.whitelist.no_requests");
                            return;
                        }
                        // Without an action, find shows the details of one application from the
                        // full list. "pending" is only the status word used in the empty-list
                        // message.
                        sendWhitelistDetails(sender, response, query, "pending");
                    })) {
                return CommandResult.failure(false);
            }
            return CommandResult.success();
        }
    }

    @SubCommand(name = "list")
    public CommandResult list(@Sender MagicSender sender,
                              @ParamName("status") @DefaultValue("pending") @Suggest("getWhitelistStatusSuggestions") String status,
                              @ParamName("application") @OptionalArgument String application) {
        // The status, which defaults to "pending", is normalized before the allow check. The
        // normalized value is also the one sent to the fetch.
        String normalized = statusUpdater.normalizeStatus(status);
        if (!statusUpdater.isAllowedStatus(normalized)) {
            replyKey(sender, "leavepulse.command.whitelist.unknown_status", "status", status);
            return CommandResult.failure(false);
        }
        if (!facade.fetchApplications(
                sender,
                normalized,
                tr(sender, "leavepulse.command.whitelist.list.loading"),
                response -> {
                    // The optional argument doubles as a page token. If parsePageToken accepts it,
                    // that page of the summary is shown. Otherwise a non-blank value is treated as
                    // an application filter.
                    Integer page = renderer.parsePageToken(application);
                    if (page != null) {
                        renderer.sendSummary(sender, response, normalized, page);
                        return;
                    }
                    if (application != null && !application.isBlank()) {
                        sendWhitelistDetails(sender, response, application, normalized);
                        return;
                    }
                    renderer.sendSummary(sender, response, normalized, 1);
                }
        )) {
            return CommandResult.failure(false);
        }
        return CommandResult.success();
    }

    @SubCommand(name = "status")
    public CommandResult status(@Sender MagicSender sender,
                                @ParamName("applicationId") String applicationId,
                                @ParamName("status") @Suggest("getWhitelistStatusSuggestions") String status,
                                @ParamName("reason") @OptionalArgument String reason) {
        // Checks the configuration first, because this subcommand sends an update without fetching
        // anything beforehand.
        if (!facade.requireConfigured(sender)) {
            return CommandResult.failure(false);
        }
        String normalized = statusUpdater.normalizeStatus(status);
        if (!statusUpdater.isAllowedStatus(normalized)) {
            replyKey(sender, "leavepulse.command.whitelist.unknown_status", "status", status);
            return CommandResult.failure(false);
        }
        // Only a digits-only id is accepted here. Nicknames are refused, and the user is pointed
        // to the right form by a message.
        if (!lookup.isLikelyApplicationId(applicationId)) {
            replyKey(sender, "leavepulse.command.whitelist.use_id_for_status");
            return CommandResult.failure(false);
        }
        String safeReason = reason != null ? reason : "";
        // Sends the update without checking the current status first, unlike the find path.
        statusUpdater.update(sender, applicationId, normalized, safeReason);
        return CommandResult.success();
    }

    @SubCommand(name = "import")
    public CommandResult importVanilla(@Sender MagicSender sender,
                                       @ParamName("token") String token) {
        if (!facade.importVanilla(sender, token)) {
            return CommandResult.failure(false);
        }
        return CommandResult.success();
    }

    // The three suggestion providers are named as strings in @Suggest, so renaming them separates
    // them from their parameters.
    public List<String> getWhitelistApplicantSuggestions() {
        return lookup.applicantSuggestions();
    }

    public List<String> getWhitelistStatusSuggestions() {
        return statusUpdater.statusSuggestions();
    }

    public List<String> getWhitelistActionSuggestions() {
        return statusUpdater.actionSuggestions();
    }

    // A filter that resolves to no listed application is reported with the original filter text.
    // An ambiguous nickname is reported with the lookup's own message.
    private void sendWhitelistDetails(MagicSender sender,
                                      WhitelistApplicationsResponse response,
                                      String filter,
                                      String status) {
        if (response == null || response.applications == null || response.applications.isEmpty()) {
            replyKey(sender, "leavepulse.command.whitelist.no_requests_status",
                    "status", statusUpdater.statusLabel(sender, status).toLowerCase(Locale.ROOT));
            return;
        }
        WhitelistApplicationLookup.Resolution resolution = lookup.resolveApplicationId(filter, response.applications, senderAudience(sender));
        if (resolution.hasError()) {
            reply(sender, resolution.errorMessage());
            return;
        }
        String resolvedId = resolution.applicationId();
        if (resolvedId == null || resolvedId.isBlank()) {
            return;
        }
        WhitelistApplication match = lookup.findById(response.applications, resolvedId);
        if (match == null) {
            replyKey(sender, "leavepulse.command.whitelist.no_application_for_filter", "filter", filter);
            return;
        }
        renderer.sendDetails(sender, match);
    }

}
