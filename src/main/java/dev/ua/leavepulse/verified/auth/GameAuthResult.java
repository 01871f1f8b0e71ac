/*
 * Carries the outcome of a login, registration or PIN change: success has no code or message,
 * while an error carries both.
 */
package dev.ua.leavepulse.verified.auth;

/**
 * Result of authentication attempt.
 */
public record GameAuthResult(boolean ok, String errorCode, String errorMessage) {

    public static GameAuthResult success() {
        return new GameAuthResult(true, null, null);
    }

    public static GameAuthResult error(String code, String message) {
        return new GameAuthResult(false, code, message);
    }
}
