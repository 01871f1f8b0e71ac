/*
 * Identity namespaces with their JSON strings, returned by
 * VerificationDecisionResponse.identityNamespace from the raw identity_namespace field.
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum IdentityNamespace {
    JAVA_UUID("java_uuid"),
    BEDROCK_XUID("bedrock_xuid"),
    OFFLINE_UUID("offline_uuid"),
    FLOODGATE_PLAYER_ID("floodgate_player_id"),
    LOCAL_SUBJECT("local_subject"),
    UNKNOWN("unknown");

    private final String value;

    IdentityNamespace(String value) { this.value = value; }

    /**
     * Jackson writes the lowercase value, not the constant name, so JAVA_UUID serializes as
     * "java_uuid".
     */
    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static IdentityNamespace fromValue(String value) {
        // Unknown or null input gives UNKNOWN.
        if (value == null) return UNKNOWN;
        for (IdentityNamespace v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
