/*
 * Wraps a WhitelistService for chat commands: it checks that the service is configured or enabled,
 * starts asynchronous requests, and sends replies through the owning AbstractVerifiedCommand. Each
 * public method first runs a guard (requireConfigured or requireEnabled), which replies with an
 * error key and returns false when it fails. Otherwise the method sends an optional loading
 * message and starts the request. It returns true right away, before the request has finished.
 * Fetch results go through handleFetchResult, which either reports the error or hands the response
 * to the caller's callback.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.whitelist.WhitelistApplicationsResponse;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.commands.MagicSender;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

final class WhitelistCommandFacade {
    private final AbstractVerifiedCommand command;
    private final WhitelistService whitelistService;

    WhitelistCommandFacade(AbstractVerifiedCommand command, WhitelistService whitelistService) {
        this.command = command;
        this.whitelistService = whitelistService;
    }

    /**
     * A null service counts as not configured, so callers get the same reply in both cases and
     * later code can rely on a non-null service once this returns true.
     */
    boolean requireConfigured(MagicSender sender) {
        if (this.whitelistService != null && this.whitelistService.isConfigured()) {
            return true;
        }
        this.command.replyKey(sender, "leavepulse.command.whitelist.not_configured");
        return false;
    }

    /**
     * Builds on requireConfigured, so a true result also means the service is non-null and
     * enabled.
     */
    boolean requireEnabled(MagicSender sender) {
        if (!requireConfigured(sender)) {
            return false;
        }
        if (!this.whitelistService.isEnabled()) {
            this.command.replyKey(sender, "leavepulse.command.whitelist.not_enabled");
            return false;
        }
        return true;
    }

    /**
     * Returns true once the request has been started, not when it succeeds. The callback runs
     * later, from whenComplete, on whichever thread completes the future (or on the calling thread
     * if the future has already completed).
     */
    boolean fetchPending(MagicSender sender, String loadingMessage, Consumer<WhitelistApplicationsResponse> onSuccess) {
        if (!requireEnabled(sender)) {
            return false;
        }
        sendLoading(sender, loadingMessage);
        this.whitelistService.fetchPending().whenComplete((response, error) ->
                handleFetchResult(sender, response, error, onSuccess));
        return true;
    }

    /**
     * Unlike the pending and all-status fetches, this one only requires a configured service, so a
     * specific status can be listed while the whitelist is disabled.
     */
    boolean fetchApplications(MagicSender sender, String status, String loadingMessage, Consumer<WhitelistApplicationsResponse> onSuccess) {
        if (!requireConfigured(sender)) {
            return false;
        }
        sendLoading(sender, loadingMessage);
        this.whitelistService.fetchApplications(status).whenComplete((response, error) ->
                handleFetchResult(sender, response, error, onSuccess));
        return true;
    }

    boolean fetchAllApplications(MagicSender sender, String loadingMessage, Consumer<WhitelistApplicationsResponse> onSuccess) {
        if (!requireEnabled(sender)) {
            return false;
        }
        sendLoading(sender, loadingMessage);
        fetchAllApplicationsInternal().whenComplete((response, error) ->
                handleFetchResult(sender, response, error, onSuccess));
        return true;
    }

    /**
     * The token is trimmed before sending and blank tokens are refused. A missing local whitelist
     * file is reported with its path before any request is made. The import uses source "vanilla"
     * and the default batch size.
     */
    boolean importVanilla(MagicSender sender, String token) {
        if (!requireConfigured(sender)) {
            return false;
        }
        if (token == null || token.isBlank()) {
            this.command.replyKey(sender, "leavepulse.command.whitelist.import.token_required");
            return false;
        }
        Path whitelistPath = this.whitelistService.localWhitelistPath();
        if (!Files.exists(whitelistPath)) {
            this.command.replyKey(sender, "leavepulse.command.whitelist.import.file_missing",
                    "path", whitelistPath.toString());
            return false;
        }
        this.command.replyKey(sender, "leavepulse.command.whitelist.import.progress");
        this.whitelistService.sendLocalWhitelistImport(token.trim(), "vanilla",
                        WhitelistService.DEFAULT_IMPORT_BATCH_SIZE, whitelistPath)
                .whenComplete((result, error) -> {
                    if (error != null) {
                        this.command.replyKey(sender, "leavepulse.command.whitelist.import.failed",
                                "error", this.command.resolveErrorText(sender, error, "leavepulse.word.unknown_error"));
                        return;
                    }
                    // The import result is read as a map. The stats message is used only when both
                    // "entries" and "batches" are numbers; a null result or any other value types
                    // fall back to the plain completion message.
                    Object entries = result != null ? result.get("entries") : null;
                    Object batches = result != null ? result.get("batches") : null;
                    if (entries instanceof Number entryCount && batches instanceof Number batchCount) {
                        this.command.replyKey(sender, "leavepulse.command.whitelist.import.completed_stats",
                                "entries", String.valueOf(entryCount), "batches", String.valueOf(batchCount));
                        return;
                    }
                    this.command.replyKey(sender, "leavepulse.command.whitelist.import.completed");
                });
        return true;
    }

    /**
     * A null or blank loading message sends nothing, so callers can pass null to skip the loading
     * line.
     */
    private void sendLoading(MagicSender sender, String loadingMessage) {
        if (loadingMessage == null || loadingMessage.isBlank()) {
            return;
        }
        this.command.reply(sender, loadingMessage);
    }

    /**
     * An error takes priority over the response. On success the response is passed to the callback
     * unchanged, with no null check here.
     */
    private void handleFetchResult(MagicSender sender, WhitelistApplicationsResponse response, Throwable error,
                                   Consumer<WhitelistApplicationsResponse> onSuccess) {
        if (error != null) {
            this.command.replyKey(sender, "leavepulse.command.whitelist.fetch.failed",
                    "error", this.command.resolveErrorText(sender, error, "leavepulse.word.unknown_error"));
            return;
        }
        onSuccess.accept(response);
    }

    /**
     * Starts all four status requests at once and waits for every one of them. If any request
     * fails, allOf completes exceptionally, so no partial merge is produced and handleFetchResult
     * reports the failure. The join calls cannot block because allOf has already completed. Merged
     * entries follow the list order pending, approved, denied, revision, and null responses or
     * null application lists are skipped.
     */
    private CompletableFuture<WhitelistApplicationsResponse> fetchAllApplicationsInternal() {
        List<String> statuses = List.of("pending", "approved", "denied", "revision");
        List<CompletableFuture<WhitelistApplicationsResponse>> futures = new ArrayList<>();
        for (String status : statuses) {
            futures.add(this.whitelistService.fetchApplications(status));
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(ignored -> {
                    WhitelistApplicationsResponse merged = new WhitelistApplicationsResponse();
                    for (CompletableFuture<WhitelistApplicationsResponse> future : futures) {
                        WhitelistApplicationsResponse response = future.join();
                        if (response == null || response.applications == null) continue;
                        merged.applications.addAll(response.applications);
                    }
                    return merged;
                });
    }
}
