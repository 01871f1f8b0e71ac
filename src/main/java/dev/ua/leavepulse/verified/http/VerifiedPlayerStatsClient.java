/*
 * Builds the query path for the player-stats endpoint and fetches it as JSON into
 * VerifiedPlayerStatsResponse, returning the pending future without blocking. UUID, nickname and
 * server id are each added only when present and joined with '&'.
 */
package dev.ua.leavepulse.verified.http;

import dev.ua.leavepulse.verified.identity.MinecraftNicknames;
import dev.ua.theroer.magicutils.http.MagicHttpClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/**
 * Thin client for the server's player stats endpoint.
 */
public final class VerifiedPlayerStatsClient {
    private final MagicHttpClient client;

    public VerifiedPlayerStatsClient(MagicHttpClient client) {
        this.client = client;
    }

    public boolean isEnabled() {
        return client != null;
    }

    public CompletableFuture<VerifiedPlayerStatsResponse> fetchStats(
        String minecraftUuid,
        String minecraftNick,
        long serverId
    ) {
        // Without an HTTP client the call fails through the returned future instead of throwing,
        // so callers handle it in the same completion path.
        if (client == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Server client not configured"));
        }

        StringBuilder path = new StringBuilder("/servers/plugin/player-stats?");
        if (minecraftUuid != null && !minecraftUuid.isBlank()) {
            path.append("minecraft_uuid=").append(urlEncode(minecraftUuid.trim().toLowerCase()));
        }
        // A null nick yields an empty string, and the parameter is then left out.
        String normalizedNick = MinecraftNicknames.normalizeForApi(minecraftNick);
        if (!normalizedNick.isBlank()) {
            // Adds '&' only when a parameter already follows '?'; with no UUID the nick comes
            // first, as in "?minecraft_nick=Steve&server_id=3", and with nothing present the path
            // ends in a bare '?'.
            if (path.charAt(path.length() - 1) != '?') {
                path.append('&');
            }
            path.append("minecraft_nick=").append(urlEncode(normalizedNick));
        }
        if (serverId > 0L) {
            if (path.charAt(path.length() - 1) != '?') {
                path.append('&');
            }
            path.append("server_id=").append(serverId);
        }

        return client.getJsonAsync(path.toString(), VerifiedPlayerStatsResponse.class);
    }

    private static String urlEncode(String value) {
        // Uses form encoding, so a space becomes '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
