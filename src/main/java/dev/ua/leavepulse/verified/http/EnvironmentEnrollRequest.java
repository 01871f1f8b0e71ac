/*
 * JSON body of an enrollment request; component names are the wire names, and domain_id is boxed
 * so it can be null.
 */
package dev.ua.leavepulse.verified.http;

import java.util.List;

public record EnvironmentEnrollRequest(
        long project_id,
        Long domain_id,
        String environment_kind,
        String server_role,
        String topology_family,
        String edition_surface,
        String identity_mode,
        String public_key,
        List<String> requested_capabilities
) {
}
