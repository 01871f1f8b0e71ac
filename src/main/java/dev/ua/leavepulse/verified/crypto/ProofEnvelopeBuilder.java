/*
 * Collects the fields of an identity proof through chained setters, then buildAndSign copies them
 * into a ProofSubmitRequest, stamps the current time and a random nonce, and signs a canonical
 * JSON string of the request. Setters may be called in any order, with the last value winning;
 * unset object fields stay null and unset ids stay 0. canonicalize fixes the signed form: sorted
 * keys, nulls dropped.
 */
package dev.ua.leavepulse.verified.crypto;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import dev.ua.leavepulse.verified.http.ProofSubmitRequest;
import dev.ua.leavepulse.verified.identity.IdentityObservation;

import java.security.PrivateKey;
import java.time.Instant;
import java.util.TreeMap;
import java.util.UUID;

public final class ProofEnvelopeBuilder {
    private static final String PROOF_SCHEMA_VERSION = "1";
    private static final String SIGNATURE_ALGORITHM = "Ed25519";

    /**
     * buildAndSign does not reset this state, so one builder can produce several requests, each
     * with its own timestamp and nonce.
     */
    private String challengeId;
    private long projectId;
    private Long domainId;
    private long environmentId;
    private String keyId;

    private IdentityObservation observation;
    private String canonicalPlayerId;
    private String displayName;
    private String sessionMode;

    public ProofEnvelopeBuilder challengeId(String challengeId) { this.challengeId = challengeId; return this; }

    public ProofEnvelopeBuilder projectId(long projectId) { this.projectId = projectId; return this; }

    public ProofEnvelopeBuilder domainId(Long domainId) { this.domainId = domainId; return this; }

    public ProofEnvelopeBuilder environmentId(long environmentId) { this.environmentId = environmentId; return this; }

    public ProofEnvelopeBuilder keyId(String keyId) { this.keyId = keyId; return this; }

    public ProofEnvelopeBuilder observation(IdentityObservation observation) { this.observation = observation; return this; }

    public ProofEnvelopeBuilder canonicalPlayerId(String canonicalPlayerId) { this.canonicalPlayerId = canonicalPlayerId; return this; }

    public ProofEnvelopeBuilder displayName(String displayName) { this.displayName = displayName; return this; }

    public ProofEnvelopeBuilder sessionMode(String sessionMode) { this.sessionMode = sessionMode; return this; }

    public ProofSubmitRequest buildAndSign(PrivateKey privateKey) throws Exception {
        ProofSubmitRequest request = new ProofSubmitRequest();
        request.challenge_id = challengeId;
        request.project_id = projectId;
        request.domain_id = domainId;
        request.environment_id = environmentId;
        request.key_id = keyId;
        request.proof_schema_version = PROOF_SCHEMA_VERSION;
        request.signature_algorithm = SIGNATURE_ALGORITHM;

        // Without an observation the identity fields keep whatever ProofSubmitRequest holds, and
        // any that are null are left out of the signed form.
        if (observation != null) {
            request.identity_provider = observation.identityProvider();
            request.identity_namespace = observation.identityNamespace();
            request.identity_track = observation.identityTrack();
            request.raw_observed_name = observation.rawObservedName();
            request.logical_player_name = observation.logicalPlayerName();
            request.name_decoration_mode = observation.nameDecorationMode();
        }

        request.canonical_player_id = canonicalPlayerId;
        // An explicit displayName wins; otherwise the observation's logical name is used, and with
        // neither the field is null and drops out of the signed JSON.
        request.display_name = displayName != null ? displayName : (observation != null ? observation.logicalPlayerName() : null);
        request.session_mode = sessionMode;
        // Instant.toString gives ISO-8601 in UTC; with the random nonce below, two calls with
        // identical inputs still sign different strings.
        request.observed_at = Instant.now().toString();
        request.nonce = UUID.randomUUID().toString();

        // Sign the canonical form of the request; the signature itself is not part of it
        String canonical = canonicalize(request);
        // Exceptions from canonicalize or ProofSigner.sign propagate out of buildAndSign, and the
        // partly filled request is discarded.
        request.signature = ProofSigner.sign(canonical, privateKey);
        return request;
    }

    /**
     * TreeMap already orders the top-level keys; ORDER_MAP_ENTRIES_BY_KEYS also sorts the keys of
     * any nested Map values, so their order is fixed as well.
     */
    private static final ObjectMapper CANONICAL_MAPPER = new ObjectMapper()
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

    /**
     * Package-private so code in this package can rebuild the exact signed string. The keys listed
     * here are the whole signed set; a request field not listed is not covered by the signature.
     */
    static String canonicalize(ProofSubmitRequest request) throws Exception {
        TreeMap<String, Object> ordered = new TreeMap<>();
        putIfNotNull(ordered, "bridge_identity_metadata", request.bridge_identity_metadata);
        putIfNotNull(ordered, "canonical_player_id", request.canonical_player_id);
        putIfNotNull(ordered, "challenge_id", request.challenge_id);
        putIfNotNull(ordered, "display_name", request.display_name);
        putIfNotNull(ordered, "domain_id", request.domain_id);
        putIfNotNull(ordered, "environment_claims_version", request.environment_claims_version);
        // Primitive long ids cannot be null, so they are always present, and an unset id signs as
        // 0.
        ordered.put("environment_id", request.environment_id);
        putIfNotNull(ordered, "identity_namespace", request.identity_namespace);
        putIfNotNull(ordered, "identity_provider", request.identity_provider);
        putIfNotNull(ordered, "identity_track", request.identity_track);
        putIfNotNull(ordered, "key_id", request.key_id);
        putIfNotNull(ordered, "logical_player_name", request.logical_player_name);
        putIfNotNull(ordered, "name_decoration_mode", request.name_decoration_mode);
        putIfNotNull(ordered, "nonce", request.nonce);
        putIfNotNull(ordered, "observed_at", request.observed_at);
        ordered.put("project_id", request.project_id);
        putIfNotNull(ordered, "proof_schema_version", request.proof_schema_version);
        putIfNotNull(ordered, "provider_assertion_level", request.provider_assertion_level);
        putIfNotNull(ordered, "provider_claims", request.provider_claims);
        putIfNotNull(ordered, "provider_claims_normalized", request.provider_claims_normalized);
        putIfNotNull(ordered, "provider_claims_schema", request.provider_claims_schema);
        putIfNotNull(ordered, "raw_observed_name", request.raw_observed_name);
        putIfNotNull(ordered, "session_mode", request.session_mode);
        putIfNotNull(ordered, "signature_algorithm", request.signature_algorithm);
        // Example: with only challenge_id "c1", environment_id 5 and project_id 7 non-null, this
        // yields {"challenge_id":"c1","environment_id":5,"project_id":7} with no spaces.
        return CANONICAL_MAPPER.writeValueAsString(ordered);
    }

    /**
     * Skipping nulls means an absent value and an explicit null give the same canonical string.
     */
    private static void putIfNotNull(TreeMap<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
