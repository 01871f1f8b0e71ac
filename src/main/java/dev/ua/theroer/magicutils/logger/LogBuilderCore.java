/*
 * Collects a level, a prefix flag, a target and at most one recipient, then hands them to
 * LoggerCore.log in a single call on send. The defaults are prefix on and target BOTH, and each
 * setter returns the builder for chaining.
 */
package dev.ua.theroer.magicutils.logger;

import dev.ua.theroer.magicutils.platform.Audience;

import java.util.List;

/**
 * Fluent builder for one message through a {@link LoggerCore}.
 */
public class LogBuilderCore {
    private final LoggerCore core;
    private final LogLevel level;
    private boolean prefix = true;
    private LogTarget target = LogTarget.BOTH;
    private Audience recipient;

    public LogBuilderCore(LoggerCore core, LogLevel level) {
        this.core = core;
        this.level = level;
    }

    public LogBuilderCore noPrefix() {
        this.prefix = false;
        return this;
    }

    public LogBuilderCore target(LogTarget target) {
        this.target = target;
        return this;
    }

    /**
     * A null recipient is allowed: a CHAT message then goes nowhere.
     */
    public LogBuilderCore to(Audience audience) {
        this.recipient = audience;
        return this;
    }

    public void send(String message) {
        // A builder without a core drops the message silently.
        if (core == null) {
            return;
        }
        // No recipient becomes an empty list, so only the console part of BOTH is written.
        core.log(level, message, prefix, target, recipient != null ? List.of(recipient) : List.of());
    }
}
