/*
 * JSON body for one ingest post, shaped as {"items": [...]}.
 */
package dev.ua.leavepulse.verified.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record VerifiedIngestBatch(
        @JsonProperty("items") List<VerifiedIngestPoint> items
) {}
