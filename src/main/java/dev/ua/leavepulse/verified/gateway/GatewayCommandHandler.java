/*
 * Contract for answering a gateway command type and payload asynchronously with a result.
 */
package dev.ua.leavepulse.verified.gateway;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface GatewayCommandHandler {
    CompletableFuture<GatewayCommandResult> handle(String type, Map<String, Object> payload);
}
