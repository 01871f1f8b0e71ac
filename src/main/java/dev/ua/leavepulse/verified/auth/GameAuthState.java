package dev.ua.leavepulse.verified.auth;

/**
 * Represents the current state of a player regarding game authentication.
 */
public enum GameAuthState {
    /** Player is awaiting login (has PIN, needs to enter it). */
    AWAITING_LOGIN,
    /** Player is awaiting registration (no PIN, needs to create one). */
    AWAITING_REGISTER
}
