/*
 * Edition surfaces and their JSON strings; EnvironmentDetector produces "java" or "java_bedrock",
 * and EnvironmentDescriptor.editionSurfaceEnum reads them back through fromValue.
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum EditionSurface {
    JAVA("java"),
    BEDROCK("bedrock"),
    JAVA_BEDROCK("java_bedrock"),
    UNKNOWN("unknown");

    private final String value;

    EditionSurface(String value) { this.value = value; }

    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static EditionSurface fromValue(String value) {
        // Matching is exact, so a configured "Java" falls through to UNKNOWN.
        if (value == null) return UNKNOWN;
        for (EditionSurface v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
