/*
 * Mutable JSON body of a proof submission, filled field by field before posting, with field names
 * as the wire names. domain_id is boxed so it can stay null, while project_id and environment_id
 * default to 0 when unset.
 */
package dev.ua.leavepulse.verified.http;

public final class ProofSubmitRequest {
    public String challenge_id;
    public long project_id;
    public Long domain_id;
    public long environment_id;
    public String key_id;
    public String proof_schema_version;
    public String environment_claims_version;
    public String identity_provider;
    public String identity_namespace;
    public String identity_track;
    public String canonical_player_id;
    public String raw_observed_name;
    public String logical_player_name;
    public String display_name;
    public String name_decoration_mode;
    public String provider_claims_schema;
    public String provider_claims;
    public String provider_claims_normalized;
    public String provider_assertion_level;
    public String bridge_identity_metadata;
    public String session_mode;
    public String observed_at;
    public String nonce;
    public String signature;
    public String signature_algorithm;
}
