/*
 * Proof scopes and their JSON strings, read from VerificationDecisionResponse.proof_scope.
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ProofScope {
    GLOBAL("global"),
    PROJECT("project"),
    UNKNOWN("unknown");

    private final String value;

    ProofScope(String value) { this.value = value; }

    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static ProofScope fromValue(String value) {
        // Null or unmatched text yields UNKNOWN, so a switch over the result needs an UNKNOWN case
        // beside GLOBAL and PROJECT.
        if (value == null) return UNKNOWN;
        for (ProofScope v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
