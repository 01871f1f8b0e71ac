/*
 * Ingest reply body; the reporter reads accepted only for debug logging.
 */
package dev.ua.leavepulse.verified.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;

public record VerifiedIngestResponse(
        @JsonProperty("accepted") int accepted
) {}
