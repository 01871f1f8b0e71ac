/*
 * Server roles and their JSON strings; EnvironmentDetector detects "network" for a velocity
 * platform and "standalone" otherwise.
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ServerRole {
    STANDALONE("standalone"),
    NETWORK("network"),
    SUBSERVER("subserver"),
    UNKNOWN("unknown");

    private final String value;

    ServerRole(String value) { this.value = value; }

    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static ServerRole fromValue(String value) {
        // Null or unmatched text, such as "Network", maps to UNKNOWN.
        if (value == null) return UNKNOWN;
        for (ServerRole v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
