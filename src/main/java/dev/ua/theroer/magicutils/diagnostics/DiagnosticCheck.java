package dev.ua.theroer.magicutils.diagnostics;

import java.util.concurrent.CompletionStage;

/**
 * One check. {@link #run} may block and may throw; the service guards both.
 */
public interface DiagnosticCheck {
    /**
     * Also the registry key, so a second check with the same id replaces the first.
     */
    String id();

    String suite();

    String description();

    DiagnosticSeverity severity();

    /**
     * The stage may complete exceptionally; the service turns that into a FAIL result.
     */
    CompletionStage<DiagnosticResult> run(DiagnosticContext context);
}
