package dev.ua.leavepulse.verified.auth;

/**
 * Result of authentication check.
 */
public enum GameAuthCheckResult {
    /** Authentication not required (already authenticated or no PIN needed). */
    NOT_REQUIRED,
    /** Player needs to log in. */
    LOGIN_REQUIRED,
    /** Player needs to register. */
    REGISTER_REQUIRED
}
