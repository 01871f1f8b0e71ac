/*
 * Keeps the five environment settings as raw strings, so configured values pass through unchanged,
 * and turns each into an enum on request.
 */
package dev.ua.leavepulse.verified.verification;

public record EnvironmentDescriptor(
        String environmentKind,
        String serverRole,
        String topologyFamily,
        String editionSurface,
        String identityMode
) {
    /**
     * Each accessor parses on every call; a value that is not an exact lowercase match, for
     * example "Ingress", comes back as UNKNOWN while the raw string stays as given.
     */
    public EnvironmentKind environmentKindEnum() {
        return EnvironmentKind.fromValue(environmentKind);
    }

    public ServerRole serverRoleEnum() {
        return ServerRole.fromValue(serverRole);
    }

    public TopologyFamily topologyFamilyEnum() {
        return TopologyFamily.fromValue(topologyFamily);
    }

    public EditionSurface editionSurfaceEnum() {
        return EditionSurface.fromValue(editionSurface);
    }

    public IdentityMode identityModeEnum() {
        return IdentityMode.fromValue(identityMode);
    }
}
