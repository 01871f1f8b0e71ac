package dev.ua.theroer.magicutils.diagnostics;

/**
 * How much a failing check matters.
 */
public enum DiagnosticSeverity {
    /**
     * Ordered from most to least serious.
     */
    CRITICAL,
    WARNING,
    INFO
}
