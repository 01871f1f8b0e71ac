/*
 * Uniform reply to a gateway command: a status of ok, error or unsupported plus a payload map that
 * is never null.
 */
package dev.ua.leavepulse.verified.gateway;

import java.util.Map;

public record GatewayCommandResult(String status, Map<String, Object> payload) {
    public static GatewayCommandResult ok(Map<String, Object> payload) {
        return new GatewayCommandResult("ok", payload != null ? payload : Map.of());
    }

    public static GatewayCommandResult error(String message) {
        // Error and unsupported replies store their text under "message" and put in a default when
        // it is null, because Map.of rejects null values.
        return new GatewayCommandResult("error", Map.of("message", message != null ? message : "error"));
    }

    public static GatewayCommandResult unsupported(String message) {
        return new GatewayCommandResult("unsupported", Map.of("message", message != null ? message : "unsupported"));
    }
}
