package dev.ua.theroer.magicutils.diagnostics;

/**
 * What a check run is given: the filter it was started with, or null for all checks.
 */
public record DiagnosticContext(String filter) {
}
