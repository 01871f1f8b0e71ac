/*
 * Link statuses with their JSON strings, used to read VerificationDecisionResponse.link_status.
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum LinkStatus {
    ACTIVE("active"),
    STALE("stale"),
    REVIEW_REQUIRED("review_required"),
    REVOKED("revoked"),
    UNKNOWN("unknown");

    private final String value;

    LinkStatus(String value) { this.value = value; }

    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static LinkStatus fromValue(String value) {
        // Returns UNKNOWN for null or unmatched input; because UNKNOWN is also a listed value,
        // "unknown" itself maps there by exact match.
        if (value == null) return UNKNOWN;
        for (LinkStatus v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
