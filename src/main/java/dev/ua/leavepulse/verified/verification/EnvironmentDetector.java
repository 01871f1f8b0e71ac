/*
 * Builds an EnvironmentDescriptor in which each of the five settings comes from configuration when
 * given, and otherwise from a detector. Only a "velocity" platform, compared ignoring case,
 * changes the detected role and topology. The edition surface depends on whether Floodgate is
 * available, while kind and identity mode come out the same for any platform.
 */
package dev.ua.leavepulse.verified.verification;

import dev.ua.leavepulse.verified.identity.FloodgateSupport;

import java.util.function.Supplier;

public final class EnvironmentDetector {
    private EnvironmentDetector() {}

    public static EnvironmentDescriptor detect(
            String pluginPlatform,
            String configKind,
            String configRole,
            String configTopology,
            String configEditionSurface,
            String configIdentityMode
    ) {
        // Detectors are passed as suppliers so each runs only when its config value is null or
        // blank; the Floodgate check is skipped entirely when an edition surface is configured.
        String kind = resolveOrDefault(configKind, () -> detectKind(pluginPlatform));
        String role = resolveOrDefault(configRole, () -> detectRole(pluginPlatform));
        String topology = resolveOrDefault(configTopology, () -> detectTopology(pluginPlatform));
        String editionSurface = resolveOrDefault(configEditionSurface, EnvironmentDetector::detectEditionSurface);
        String identityMode = resolveOrDefault(configIdentityMode, () -> detectIdentityMode(pluginPlatform));

        return new EnvironmentDescriptor(kind, role, topology, editionSurface, identityMode);
    }

    private static String detectKind(String platform) {
        // Both branches yield "ingress", so the detected kind does not depend on the platform.
        if ("velocity".equalsIgnoreCase(platform)) return "ingress";
        return "ingress";
    }

    private static String detectRole(String platform) {
        if ("velocity".equalsIgnoreCase(platform)) return "network";
        return "standalone";
    }

    private static String detectTopology(String platform) {
        if ("velocity".equalsIgnoreCase(platform)) return "velocity";
        return "standalone";
    }

    private static String detectEditionSurface() {
        // Check if Floodgate is present as a proxy for Bedrock support
        return FloodgateSupport.isAvailable() ? "java_bedrock" : "java";
    }

    private static String detectIdentityMode(String platform) {
        return "java_online";
    }

    /**
     * Configured values are trimmed but not lowercased: "  velocity " becomes "velocity", while "
     * " counts as absent and triggers detection.
     */
    private static String resolveOrDefault(String configValue, Supplier<String> detector) {
        if (configValue != null && !configValue.isBlank()) return configValue.trim();
        return detector.get();
    }
}
