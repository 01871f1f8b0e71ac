/*
 * Immutable outcome of one diagnostic check: status, check id, suite, severity, message, details
 * and an optional error. The compact constructor swaps the given details for its own TreeMap copy,
 * so keys come out sorted and later changes to the caller's map do not reach the record. Each
 * factory fixes one status, and only fail takes an error.
 */
package dev.ua.theroer.magicutils.diagnostics;

import java.util.Map;
import java.util.TreeMap;

/**
 * The outcome of one check, with its details sorted by key.
 */
public record DiagnosticResult(Status status, String checkId, String suite, DiagnosticSeverity severity, String message,
                               Map<String, Object> details, Throwable error) {
    public enum Status {
        OK,
        WARN,
        FAIL,
        SKIPPED
    }

    public DiagnosticResult {
        // A null map becomes an empty TreeMap; a null key in the given map throws here, since a
        // TreeMap with natural ordering rejects null keys.
        details = details != null ? new TreeMap<>(details) : new TreeMap<>();
    }

    public static DiagnosticResult ok(String checkId, String suite, DiagnosticSeverity severity, String message, Map<String, ?> details) {
        return new DiagnosticResult(Status.OK, checkId, suite, severity, message, widen(details), null);
    }

    public static DiagnosticResult warn(String checkId, String suite, DiagnosticSeverity severity, String message, Map<String, ?> details) {
        return new DiagnosticResult(Status.WARN, checkId, suite, severity, message, widen(details), null);
    }

    public static DiagnosticResult skipped(String checkId, String suite, DiagnosticSeverity severity, String message, Map<String, ?> details) {
        return new DiagnosticResult(Status.SKIPPED, checkId, suite, severity, message, widen(details), null);
    }

    public static DiagnosticResult fail(String checkId, String suite, DiagnosticSeverity severity, String message, Map<String, ?> details, Throwable error) {
        return new DiagnosticResult(Status.FAIL, checkId, suite, severity, message, widen(details), error);
    }

    /**
     * The constructor makes the sorted copy.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> widen(Map<String, ?> details) {
        return (Map<String, Object>) details;
    }
}
