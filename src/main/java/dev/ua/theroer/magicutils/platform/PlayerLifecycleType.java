/*
 * Kinds of PlayerLifecycle event: a player logging in or out.
 */
package dev.ua.theroer.magicutils.platform;

public enum PlayerLifecycleType {
    JOIN,
    LEAVE
}
