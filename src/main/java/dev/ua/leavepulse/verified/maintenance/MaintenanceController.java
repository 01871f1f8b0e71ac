/*
 * Contract for maintenance controllers, with asynchronous status, enable and disable, plus a
 * shared default message and two permission node strings.
 */
package dev.ua.leavepulse.verified.maintenance;

import java.util.concurrent.CompletableFuture;

public interface MaintenanceController {

    String DEFAULT_MESSAGE = "Server is under maintenance.";
    String ADMIN_PERMISSION = "leavepulse.admin";
    String BYPASS_PERMISSION = "leavepulse.maintenance.bypass";

    CompletableFuture<Snapshot> status();

    CompletableFuture<ChangeResult> enable(String rawMessage);

    CompletableFuture<ChangeResult> disable();

    record Snapshot(boolean enabled, String message) {
    }

    /**
     * In the shown implementation, affectedPlayers counts the players disconnected by the call.
     */
    record ChangeResult(boolean enabled, String message, int affectedPlayers, boolean changed) {
    }
}
