package dev.ua.theroer.magicutils.logger;

/**
 * Where a built message goes: the console, the chat recipients only, or both.
 */
public enum LogTarget {
    CONSOLE,
    /**
     * The console is skipped even when there are no recipients.
     */
    CHAT,
    BOTH
}
