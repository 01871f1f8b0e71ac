/*
 * Proof states and their JSON strings, read from VerificationDecisionResponse.proof_state.
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ProofState {
    UNVERIFIED("unverified"),
    CANDIDATE("candidate"),
    POSSESSION_PROVEN("possession_proven"),
    PROVIDER_PROVEN("provider_proven"),
    UNKNOWN("unknown");

    private final String value;

    ProofState(String value) { this.value = value; }

    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static ProofState fromValue(String value) {
        // The scan of values() is case-sensitive: "PROVIDER_PROVEN" matches nothing and returns
        // UNKNOWN, as does null, so no exception escapes deserialization.
        if (value == null) return UNKNOWN;
        for (ProofState v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
