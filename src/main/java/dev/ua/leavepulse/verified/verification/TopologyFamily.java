/*
 * Topology families and their JSON strings; EnvironmentDetector itself detects only "velocity" or
 * "standalone".
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum TopologyFamily {
    STANDALONE("standalone"),
    VELOCITY("velocity"),
    BUNGEE("bungee"),
    UNKNOWN_PROXY("unknown_proxy"),
    UNKNOWN("unknown");

    private final String value;

    TopologyFamily(String value) { this.value = value; }

    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static TopologyFamily fromValue(String value) {
        // UNKNOWN_PROXY is a real constant, distinct from the UNKNOWN fallback that null or
        // unmatched input returns.
        if (value == null) return UNKNOWN;
        for (TopologyFamily v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
