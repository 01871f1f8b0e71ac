package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.auth.GameAuthResult;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Narrow port the game auth commands talk to.
 */
public interface GameAuthCommandService {
    /** Register a new PIN for the player. */
    CompletableFuture<GameAuthResult> register(UUID uuid, String pin, String ipAddress);

    /** Log the player in with their PIN. */
    CompletableFuture<GameAuthResult> login(UUID uuid, String pin, String ipAddress);

    /** Change the player's existing PIN. */
    CompletableFuture<GameAuthResult> changePin(UUID uuid, String oldPin, String newPin);
}
