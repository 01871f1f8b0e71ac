/*
 * Turns a moderator's status or action word into one of four whitelist statuses (pending,
 * approved, denied, revision) and sends that change to the whitelist service. `normalizeAction`
 * folds synonyms into those statuses. `update` then checks the result and routes it: approved goes
 * to `approve`, denied goes to `deny`, and pending or revision go to `setStatus`. Each call
 * returns a future, and the reply to the sender is sent as a localized message key through the
 * owning command once that future completes. The command also supplies translation and error text,
 * including the localized labels built by `statusLabel`.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.commands.MagicSender;

import java.util.List;
import java.util.Locale;

final class WhitelistStatusUpdater {
    /**
     * The canonical values accepted by `isAllowedStatus`, returned unchanged as suggestions for a
     * status argument.
     */
    private static final List<String> STATUSES = List.of("pending", "approved", "denied", "revision");
    /**
     * Every entry maps through `normalizeAction` to one of the four canonical statuses, for
     * example "reject" becomes "denied".
     */
    private static final List<String> ACTION_SUGGESTIONS = List.of(
            "approve",
            "accept",
            "deny",
            "reject",
            "pending",
            "revision"
    );

    private final AbstractVerifiedCommand command;
    private final WhitelistService whitelistService;

    WhitelistStatusUpdater(AbstractVerifiedCommand command, WhitelistService whitelistService) {
        this.command = command;
        this.whitelistService = whitelistService;
    }

    List<String> statusSuggestions() {
        return STATUSES;
    }

    List<String> actionSuggestions() {
        return ACTION_SUGGESTIONS;
    }

    /**
     * Only trims and lowercases and does not map synonyms, so "Approve " becomes "approve", which
     * `isAllowedStatus` rejects. Null or blank falls back to "pending", so `statusLabel` always
     * has a key suffix.
     */
    String normalizeStatus(String status) {
        if (status == null || status.isBlank()) {
            return "pending";
        }
        return status.trim().toLowerCase(Locale.ROOT);
    }

    boolean isAllowedStatus(String status) {
        return "pending".equals(status)
                || "approved".equals(status)
                || "denied".equals(status)
                || "revision".equals(status);
    }

    /**
     * Returns null for null or blank input, which `update` reports as `status_empty`. For example,
     * " Accepted " is trimmed and lowercased to "accepted" and then mapped to "approved".
     */
    String normalizeAction(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return null;
        }
        if (normalized.equals("approve")
                || normalized.equals("approved")
                || normalized.equals("accept")
                || normalized.equals("accepted")
                || normalized.equals("allow")
                || normalized.equals("allowed")
                || normalized.equals("aprove")) {
            return "approved";
        }
        if (normalized.equals("deny")
                || normalized.equals("denied")
                || normalized.equals("decline")
                || normalized.equals("declined")
                || normalized.equals("reject")
                || normalized.equals("rejected")
                || normalized.equals("refuse")
                || normalized.equals("refused")
                || normalized.equals("block")
                || normalized.equals("blocked")) {
            return "denied";
        }
        if (normalized.equals("pending")
                || normalized.equals("wait")
                || normalized.equals("waiting")
                || normalized.equals("hold")) {
            return "pending";
        }
        if (normalized.equals("revision")
                || normalized.equals("revise")
                || normalized.equals("edit")
                || normalized.equals("changes")
                || normalized.equals("rework")
                || normalized.equals("redo")) {
            return "revision";
        }
        // Unrecognised words pass through trimmed and lowercased, so `update` can show the sender
        // exactly which word was rejected as `unknown_status`.
        return normalized;
    }

    /**
     * Expects `normalized` to already come from `normalizeAction`, since it compares exact
     * lowercase strings. It returns as soon as the request is dispatched, and the reply is sent
     * later from the future's completion callback. The service receives the trimmed id, but
     * success replies echo `applicationId` as given.
     */
    void update(MagicSender sender, String applicationId, String normalized, String safeReason) {
        if (applicationId == null || applicationId.isBlank()) {
            command.replyKey(sender, "leavepulse.command.whitelist.application_id_empty");
            return;
        }
        if (normalized == null || normalized.isBlank()) {
            command.replyKey(sender, "leavepulse.command.whitelist.status_empty");
            return;
        }
        if (!isAllowedStatus(normalized)) {
            command.replyKey(sender, "leavepulse.command.whitelist.unknown_status", "status", normalized);
            return;
        }
        // Approved and denied have dedicated service calls; pending and revision fall through to
        // the generic `setStatus` at the end.
        if (normalized.equals("approved")) {
            whitelistService.approve(applicationId.trim(), safeReason)
                    .whenComplete((response, throwable) -> {
                        // On failure the error text comes from the command, with
                        // `leavepulse.word.unknown_error` as its fallback key, and no success
                        // reply follows.
                        if (throwable != null) {
                            command.replyKey(sender, "leavepulse.command.whitelist.update.approve.failed", "error",
                                    command.resolveErrorText(sender, throwable, "leavepulse.word.unknown_error"));
                            return;
                        }
                        command.replyKey(sender, "leavepulse.command.whitelist.update.approve.success",
                                "applicationId", applicationId);
                    });
            return;
        }
        if (normalized.equals("denied")) {
            whitelistService.deny(applicationId.trim(), safeReason)
                    .whenComplete((response, throwable) -> {
                        if (throwable != null) {
                            command.replyKey(sender, "leavepulse.command.whitelist.update.deny.failed", "error",
                                    command.resolveErrorText(sender, throwable, "leavepulse.word.unknown_error"));
                            return;
                        }
                        command.replyKey(sender, "leavepulse.command.whitelist.update.deny.success",
                                "applicationId", applicationId);
                    });
            return;
        }
        whitelistService.setStatus(applicationId.trim(), normalized, safeReason)
                .whenComplete((response, throwable) -> {
                    if (throwable != null) {
                        command.replyKey(sender, "leavepulse.command.whitelist.update.status.failed", "error",
                                command.resolveErrorText(sender, throwable, "leavepulse.word.unknown_error"));
                        return;
                    }
                    command.replyKey(sender, "leavepulse.command.whitelist.update.status.success",
                            "applicationId", applicationId,
                            "status", statusLabel(sender, normalized));
                });
    }

    /**
     * Builds the key `leavepulse.command.whitelist.status.<status>`, so null or blank input
     * resolves to the pending label.
     */
    String statusLabel(MagicSender sender, String status) {
        String normalized = normalizeStatus(status);
        return command.tr(sender, "leavepulse.command.whitelist.status." + normalized);
    }
}
