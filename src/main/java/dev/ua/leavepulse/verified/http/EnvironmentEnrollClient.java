/*
 * Posts an environment enrollment request as JSON to a fixed path and turns the HTTP reply into an
 * EnvironmentEnrollResponse. A 2xx body is parsed into that type. Any other status fails the
 * future with the most specific error text found in the body, or with the status code when none is
 * found. A null client makes every call fail at once instead of throwing.
 */
package dev.ua.leavepulse.verified.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ua.theroer.magicutils.http.MagicHttpClient;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

public final class EnvironmentEnrollClient {
    private static final String ENROLL_PATH = "/servers/plugin/verification/enroll";
    /**
     * Unknown fields in the reply are ignored, so extra fields from the server do not break
     * parsing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final MagicHttpClient client;

    public EnvironmentEnrollClient(MagicHttpClient client) {
        this.client = client;
    }

    /**
     * Reports only whether a client was supplied; it does not check that the server is reachable.
     */
    public boolean isEnabled() {
        return client != null;
    }

    public CompletableFuture<EnvironmentEnrollResponse> enroll(EnvironmentEnrollRequest request) {
        if (client == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Server client not configured"));
        }
        return client.postJsonAsync(ENROLL_PATH, request).thenApply(this::parseResponse);
    }

    /**
     * Runs inside thenApply, so an exception thrown here fails the returned future instead of
     * reaching the caller directly.
     */
    private EnvironmentEnrollResponse parseResponse(HttpResponse<String> response) {
        int status = response.statusCode();
        String body = response.body();
        if (status >= 200 && status < 300) {
            try {
                return MAPPER.readValue(body, EnvironmentEnrollResponse.class);
            } catch (Exception e) {
                throw new IllegalStateException("Failed to parse enrollment response", e);
            }
        }

        String detail = extractDetail(body);
        if (detail != null && !detail.isBlank()) {
            throw new IllegalStateException(detail);
        }
        throw new IllegalStateException("Enrollment failed (HTTP " + status + ")");
    }

    /**
     * Checks error fields in a fixed order (details.detail, then title, then detail, then
     * error.message) and returns the first text value; a body with both title and detail yields
     * the title. Returns null for a blank or non-JSON body, or when none of these fields holds
     * text.
     */
    private static String extractDetail(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            JsonNode node = MAPPER.readTree(body);
            JsonNode details = node.get("details");
            if (details != null && details.isObject()) {
                JsonNode detail = details.get("detail");
                if (detail != null && detail.isTextual()) {
                    return detail.asText();
                }
            }
            JsonNode title = node.get("title");
            if (title != null && title.isTextual()) {
                return title.asText();
            }
            JsonNode detail = node.get("detail");
            if (detail != null && detail.isTextual()) {
                return detail.asText();
            }
            JsonNode error = node.get("error");
            if (error != null && error.isObject()) {
                JsonNode message = error.get("message");
                if (message != null && message.isTextual()) {
                    return message.asText();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
