package dev.ua.leavepulse.verified.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * One server's sample; the reporter always sends country and country_code as empty strings.
 */
public record VerifiedIngestPoint(
        @JsonProperty("server_id") long serverId,
        @JsonProperty("collected_at") String collectedAt,
        @JsonProperty("online") Integer online,
        @JsonProperty("max_players") Integer maxPlayers,
        @JsonProperty("version") String version,
        @JsonProperty("motd") String motd,
        @JsonProperty("favicon") String favicon,
        @JsonProperty("country") String country,
        @JsonProperty("country_code") String countryCode,
        @JsonProperty("extra") Map<String, Object> extra
) {}
