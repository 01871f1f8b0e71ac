/*
 * Identity modes with their JSON strings, read through EnvironmentDescriptor.identityModeEnum;
 * detection without configuration always gives "java_online", which is JAVA_ONLINE.
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum IdentityMode {
    JAVA_ONLINE("java_online"),
    JAVA_OFFLINE("java_offline"),
    BEDROCK_ONLINE("bedrock_online"),
    FLOODGATE_BRIDGE("floodgate_bridge"),
    LOCAL_ONLY("local_only"),
    UNKNOWN("unknown");

    private final String value;

    IdentityMode(String value) { this.value = value; }

    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static IdentityMode fromValue(String value) {
        // A linear scan over values() compares strings exactly; null or no match returns UNKNOWN,
        // so callers never get null.
        if (value == null) return UNKNOWN;
        for (IdentityMode v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
