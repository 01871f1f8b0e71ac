/*
 * Proof sources and their JSON strings, read from VerificationDecisionResponse.proof_source
 * through proofSource().
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ProofSource {
    MICROSOFT_OAUTH("microsoft_oauth"),
    CERTIFIED_PROBE("certified_probe"),
    TRUSTED_ENVIRONMENT("trusted_environment"),
    IN_GAME_PROOF("in_game_proof"),
    MANUAL("manual"),
    UNKNOWN("unknown");

    private final String value;

    ProofSource(String value) { this.value = value; }

    /**
     * The serialized form is this lowercase string, for example IN_GAME_PROOF becomes
     * "in_game_proof".
     */
    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static ProofSource fromValue(String value) {
        // Null or unmatched input gives UNKNOWN instead of failing.
        if (value == null) return UNKNOWN;
        for (ProofSource v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
