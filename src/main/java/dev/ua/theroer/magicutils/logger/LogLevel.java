package dev.ua.theroer.magicutils.logger;

/**
 * Levels of the MagicUtils loggers. SUCCESS is an INFO line with its own colour.
 */
public enum LogLevel {
    TRACE,
    DEBUG,
    INFO,
    /**
     * Written to the console at info level.
     */
    SUCCESS,
    WARN,
    ERROR
}
