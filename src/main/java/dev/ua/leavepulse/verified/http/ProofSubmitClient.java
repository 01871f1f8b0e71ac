/*
 * Posts a signed player proof as JSON to a fixed path and maps the HTTP reply to a
 * ProofSubmitResponse. A 2xx body is parsed into that type. Any other status fails the future with
 * the first error text found in the body, falling back to the status code. Without a client,
 * submit returns an already failed future.
 */
package dev.ua.leavepulse.verified.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ua.theroer.magicutils.http.MagicHttpClient;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

public final class ProofSubmitClient {
    private static final String SUBMIT_PATH = "/servers/plugin/verification/proof/submit";
    /**
     * Ignores unknown reply fields, so new server fields do not make parsing fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final MagicHttpClient client;

    public ProofSubmitClient(MagicHttpClient client) {
        this.client = client;
    }

    /**
     * True only when a client was supplied; nothing is sent to check the connection.
     */
    public boolean isEnabled() {
        return client != null;
    }

    public CompletableFuture<ProofSubmitResponse> submit(ProofSubmitRequest request) {
        if (client == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Server client not configured"));
        }
        return client.postJsonAsync(SUBMIT_PATH, request).thenApply(this::parseResponse);
    }

    /**
     * Called from thenApply, so the exceptions thrown below reach the caller as a failed future; a
     * 2xx reply with an unparsable body also fails, with the parse error as the cause.
     */
    private ProofSubmitResponse parseResponse(HttpResponse<String> response) {
        int status = response.statusCode();
        String body = response.body();
        if (status >= 200 && status < 300) {
            try {
                return MAPPER.readValue(body, ProofSubmitResponse.class);
            } catch (Exception e) {
                throw new IllegalStateException("Failed to parse proof response", e);
            }
        }

        String detail = extractDetail(body);
        if (detail != null && !detail.isBlank()) {
            throw new IllegalStateException(detail);
        }
        throw new IllegalStateException("Proof submission failed (HTTP " + status + ")");
    }

    /**
     * Looks for error text in details.detail, title, detail and error.message, in that order, and
     * returns the first that is a string. For example, {"error":{"message":"x"}} gives x. A blank
     * or invalid body gives null.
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
