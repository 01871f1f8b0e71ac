/*
 * Kinds of PlayerMessage: a chat line or a typed command.
 */
package dev.ua.theroer.magicutils.platform;

public enum PlayerMessageType {
    CHAT,
    COMMAND
}
