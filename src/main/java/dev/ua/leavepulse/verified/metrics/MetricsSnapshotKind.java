/*
 * Snapshot scope: FULL gathers all extras, and EVENT makes MetricsExtras.base return an empty map.
 */
package dev.ua.leavepulse.verified.metrics;

public enum MetricsSnapshotKind {
    FULL,
    EVENT
}
