/*
 * Immutable holder for an update manifest, with components named after its snake_case keys;
 * Jackson skips unknown keys instead of failing.
 */
package dev.ua.leavepulse.verified.update;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PluginUpdateManifest(
        String version,
        String channel,
        String platform,
        String artifact_id,
        String file_name,
        String sha256,
        String signature,
        String signature_version,
        String download_url,
        List<String> download_urls,
        String modrinth_url
) {
}
