package dev.ua.theroer.magicutils.diagnostics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registered checks in registration order; an id registered again replaces its check.
 */
public final class DiagnosticRegistry {
    private final Map<String, DiagnosticCheck> checks = new LinkedHashMap<>();

    public synchronized void register(DiagnosticCheck check) {
        checks.put(check.id(), check);
    }

    public synchronized List<DiagnosticCheck> checks() {
        // A copy, so a caller can iterate it while other threads register checks.
        return new ArrayList<>(checks.values());
    }
}
