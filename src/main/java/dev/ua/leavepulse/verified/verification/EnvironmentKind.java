/*
 * Environment kinds and their JSON strings; EnvironmentDetector's own detection always yields
 * "ingress", which maps to INGRESS.
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum EnvironmentKind {
    INGRESS("ingress"),
    BACKEND("backend"),
    BRIDGE("bridge"),
    PROBE_HOST("probe_host"),
    UNKNOWN("unknown");

    private final String value;

    EnvironmentKind(String value) { this.value = value; }

    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static EnvironmentKind fromValue(String value) {
        // Null and unmatched strings, including differently cased ones, map to UNKNOWN rather than
        // throwing.
        if (value == null) return UNKNOWN;
        for (EnvironmentKind v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
