/*
 * Parsed reply to a proof submission, filled by Jackson from matching JSON keys. Boxed ids stay
 * null when the reply omits them, and already_completed defaults to false.
 */
package dev.ua.leavepulse.verified.http;

public final class ProofSubmitResponse {
    public long decision_id;
    public String decision_outcome;
    public String proof_scope;
    public String proof_state;
    public String link_status;
    public String proof_source;
    public String proof_basis;
    public String evidence_origin;
    public String rebind_priority_class;
    public Long identity_link_id;
    public String canonical_subject;
    public Long evidence_chain_id;
    public boolean already_completed;
    public String reason_code;
    public String decision_reason;
}
