/*
 * Immutable snapshot of an update check, with every field, timestamps included, kept as a string.
 */
package dev.ua.leavepulse.verified.update;

public record PluginUpdateStatus(
        String state,
        String currentVersion,
        String targetVersion,
        String channel,
        String lastCheckedAt,
        String stagedFile,
        String message
) {
}
