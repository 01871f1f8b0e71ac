/*
 * Source of metrics snapshots; the default kind-specific method just delegates to snapshot().
 */
package dev.ua.leavepulse.verified.metrics;

public interface MetricsProvider {
    MetricsSnapshot snapshot();

    default MetricsSnapshot snapshot(MetricsSnapshotKind kind) {
        return snapshot();
    }
}
