/*
 * Mutable holder for one verification decision, with public fields named like snake_case keys and
 * every categorical value kept as a raw string. Typed accessors parse those strings on each call
 * through the enums' fromValue, so an unrecognised value reads as UNKNOWN while the raw text stays
 * available.
 */
package dev.ua.leavepulse.verified.verification;

public final class VerificationDecisionResponse {
    /**
     * The ids are primitive ints, so a key absent from the input leaves 0 rather than null.
     */
    public int decision_id;
    public String decision_type;
    public String decision_outcome;
    public String proof_scope;
    public String proof_state;
    public String link_status;
    public String proof_source;
    public String proof_basis;
    public String identity_provider;
    public String identity_namespace;
    public String identity_track;
    public String canonical_subject;
    public String source_staleness;
    public int identity_link_id;
    public int evidence_chain_id;
    public int evidence_id;
    public int challenge_id;
    /**
     * The timestamp stays an unparsed string.
     */
    public String occurred_at;

    /**
     * The accessors keep no cache; each call rescans the enum's values.
     */
    public DecisionOutcome decisionOutcome() {
        return DecisionOutcome.fromValue(decision_outcome);
    }

    public ProofScope proofScope() {
        return ProofScope.fromValue(proof_scope);
    }

    public ProofState proofState() {
        return ProofState.fromValue(proof_state);
    }

    public LinkStatus linkStatus() {
        return LinkStatus.fromValue(link_status);
    }

    public ProofSource proofSource() {
        return ProofSource.fromValue(proof_source);
    }

    public IdentityProvider identityProvider() {
        return IdentityProvider.fromValue(identity_provider);
    }

    public IdentityNamespace identityNamespace() {
        return IdentityNamespace.fromValue(identity_namespace);
    }

    public IdentityTrack identityTrack() {
        return IdentityTrack.fromValue(identity_track);
    }
}
