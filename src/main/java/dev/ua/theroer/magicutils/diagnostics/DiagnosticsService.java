/*
 * Keeps a registry of checks and runs the matching ones one after another on a single worker
 * thread, returning a future of results in registry order. Checks are chosen on the caller's
 * thread before submission, so one registered after run starts is left out. The worker waits on
 * each check's own future, so a slow check delays all later ones. close interrupts a running check
 * and stops the worker.
 */
package dev.ua.theroer.magicutils.diagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the registered checks on its own worker thread, so that slow checks never hold up the
 * server; a check that throws gives a FAIL result.
 */
public final class DiagnosticsService implements AutoCloseable {
    private final DiagnosticRegistry registry = new DiagnosticRegistry();
    /**
     * A daemon thread does not keep the JVM alive at shutdown.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "magicutils-diagnostics");
        thread.setDaemon(true);
        return thread;
    });

    public DiagnosticRegistry registry() {
        return registry;
    }

    /**
     * The results of the checks whose suite, suite prefix or id matches the filter; all checks
     * for a null filter.
     */
    public CompletableFuture<List<DiagnosticResult>> run(String filter) {
        List<DiagnosticCheck> selected = new ArrayList<>();
        for (DiagnosticCheck check : registry.checks()) {
            if (matches(check, filter)) {
                selected.add(check);
            }
        }
        DiagnosticContext context = new DiagnosticContext(filter);
        return CompletableFuture.supplyAsync(() -> {
            List<DiagnosticResult> results = new ArrayList<>();
            for (DiagnosticCheck check : selected) {
                results.add(runOne(check, context));
            }
            return results;
        }, worker);
    }

    /**
     * A suite name is listed once, before the first id of that suite: checks a and b both in suite
     * core give [core, a, b].
     */
    public List<String> suitesAndIds() {
        List<String> names = new ArrayList<>();
        for (DiagnosticCheck check : registry.checks()) {
            if (!names.contains(check.suite())) {
                names.add(check.suite());
            }
            names.add(check.id());
        }
        return names;
    }

    private static boolean matches(DiagnosticCheck check, String filter) {
        if (filter == null || filter.isBlank()) {
            return true;
        }
        // A filter of "core" matches suite "core" and "core.http" but not "corex"; an id must
        // match in full, ignoring case.
        String wanted = filter.trim().toLowerCase(Locale.ROOT);
        return check.id().equalsIgnoreCase(wanted) || check.suite().equalsIgnoreCase(wanted)
                || check.suite().toLowerCase(Locale.ROOT).startsWith(wanted + ".");
    }

    private static DiagnosticResult runOne(DiagnosticCheck check, DiagnosticContext context) {
        try {
            // get blocks the worker until the check's stage completes; a failed stage arrives as
            // an ExecutionException.
            DiagnosticResult result = check.run(context).toCompletableFuture().get();
            return result != null ? result
                    : DiagnosticResult.fail(check.id(), check.suite(), check.severity(), "Check gave no result", Map.of(), null);
        } catch (Exception error) {
            // The cause is unwrapped so the message names the check's own exception; an interrupt
            // from close also lands here and gives a FAIL result.
            Throwable cause = error.getCause() != null ? error.getCause() : error;
            return DiagnosticResult.fail(check.id(), check.suite(), check.severity(), "Check failed: " + cause, Map.of(), cause);
        }
    }

    @Override
    public void close() {
        worker.shutdownNow();
    }
}
