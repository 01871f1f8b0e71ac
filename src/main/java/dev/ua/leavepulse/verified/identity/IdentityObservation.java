/*
 * Describes one observed login name: its raw and logical forms, Java or Bedrock identity labels,
 * and prefix mode.
 */
package dev.ua.leavepulse.verified.identity;

public record IdentityObservation(
    String rawObservedName,
    String logicalPlayerName,
    String identityProvider,
    String identityNamespace,
    String identityTrack,
    String nameDecorationMode,
    boolean isBedrock,
    String edition
) {}
