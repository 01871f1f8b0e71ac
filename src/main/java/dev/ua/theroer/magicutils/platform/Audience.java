package dev.ua.theroer.magicutils.platform;

import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * Someone who can receive messages: a player or the console.
 */
public interface Audience {
    void send(Component message);

    /**
     * The player's UUID, or null for the console.
     */
    UUID id();

    String name();

    /**
     * Permission check with an op-level fallback when the permission system has no answer.
     */
    boolean hasPermission(String node, int fallbackOpLevel);
}
