/*
 * Interface that the command classes use to reach the main service. Most operations return a
 * CompletableFuture, so a caller attaches a completion handler instead of blocking.
 * pluginUpdateStatus, statusSnapshot, getEnvironmentDescriptor and getConfig return their values
 * directly.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.http.EnvironmentEnrollResponse;
import dev.ua.leavepulse.verified.http.ProofSubmitResponse;
import dev.ua.leavepulse.verified.metrics.VerifiedIngestResponse;
import dev.ua.leavepulse.verified.update.PluginUpdateStatus;
import dev.ua.leavepulse.verified.verification.EnvironmentDescriptor;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface LeavePulseCommandService {
    CompletableFuture<VerifiedIngestResponse> triggerSend();
    CompletableFuture<Void> reload();
    CompletableFuture<LeavePulseService.ConnectResult> connect(String code);
    CompletableFuture<EnvironmentEnrollResponse> enrollEnvironment();
    CompletableFuture<ProofSubmitResponse> submitProof(String method, UUID playerUuid, String proof);
    /**
     * Returns an update status without waiting. checkPluginUpdateNow and applyPluginUpdateNow hand
     * back a future for the same type instead.
     */
    PluginUpdateStatus pluginUpdateStatus();
    CompletableFuture<PluginUpdateStatus> checkPluginUpdateNow();
    CompletableFuture<PluginUpdateStatus> applyPluginUpdateNow();
    LeavePulseService.StatusSnapshot statusSnapshot();
    EnvironmentDescriptor getEnvironmentDescriptor();
    VerifiedConfig getConfig();
    /**
     * Looks up a display name for a numeric server id, and the result arrives asynchronously.
     */
    CompletableFuture<String> resolveServerName(long serverId);
}
