/*
 * Identity providers with their JSON strings, parsed from
 * VerificationDecisionResponse.identity_provider.
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum IdentityProvider {
    MOJANG("mojang"),
    XBOX_LIVE("xbox_live"),
    OFFLINE("offline"),
    FLOODGATE("floodgate"),
    LOCAL("local"),
    UNKNOWN("unknown");

    private final String value;

    IdentityProvider(String value) { this.value = value; }

    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static IdentityProvider fromValue(String value) {
        // An exact match is required: "Mojang" or " mojang" yields UNKNOWN, as does null, so the
        // decision still deserializes.
        if (value == null) return UNKNOWN;
        for (IdentityProvider v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
