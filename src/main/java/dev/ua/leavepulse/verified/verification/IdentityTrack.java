/*
 * Identity tracks with their JSON strings, used by VerificationDecisionResponse.identityTrack.
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum IdentityTrack {
    JAVA_TRACK("java_track"),
    BEDROCK_TRACK("bedrock_track"),
    UNKNOWN("unknown");

    private final String value;

    IdentityTrack(String value) { this.value = value; }

    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static IdentityTrack fromValue(String value) {
        // Falls back to UNKNOWN for null or any string other than "java_track", "bedrock_track" or
        // "unknown", and never throws.
        if (value == null) return UNKNOWN;
        for (IdentityTrack v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
