/*
 * Pairs each decision outcome with the lowercase string Jackson writes and reads for it;
 * VerificationDecisionResponse.decisionOutcome parses through fromValue.
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum DecisionOutcome {
    REJECT("reject"),
    ACCEPT_CANDIDATE("accept_candidate"),
    ACCEPT_PROJECT_POSSESSION("accept_project_possession"),
    ACCEPT_GLOBAL_PROVIDER("accept_global_provider"),
    ALREADY_COMPLETED("already_completed"),
    CONFLICT_REQUIRES_REVIEW("conflict_requires_review"),
    REBIND_REQUIRES_REVIEW("rebind_requires_review"),
    UNKNOWN("unknown");

    private final String value;

    DecisionOutcome(String value) { this.value = value; }

    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static DecisionOutcome fromValue(String value) {
        // Null gives UNKNOWN, and so does any string without an exact, case-sensitive match, such
        // as "Reject" or "reject ", so an unrecognised outcome never throws.
        if (value == null) return UNKNOWN;
        for (DecisionOutcome v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
