/*
 * Pairs a java.net.http client with a Jackson mapper to send and receive JSON, either as futures
 * or blocking. Every request goes through request, which resolves the target, sets a 30-second
 * timeout and an Accept header, and adds the token. read turns a response into an object and fails
 * for any status outside 200–299. The default mapper registers the modules it finds and ignores
 * unknown JSON properties.
 */
package dev.ua.theroer.magicutils.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.platform.Platform;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

/**
 * JSON over HTTP. A path is appended to the base URL read at each call; an absolute http(s) URL
 * is used as it is. A bearer token, also read at each call, is sent only when it is not blank.
 */
public final class MagicHttpClient implements AutoCloseable {
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final HttpClient http;
    private final ObjectMapper mapper;
    private final Supplier<String> baseUrl;
    private final Supplier<String> bearerToken;

    /**
     * The 10-second connect timeout and the NORMAL redirect policy, which follows redirects except
     * from https to http, are fixed here and the builder cannot change them.
     */
    private MagicHttpClient(Builder builder) {
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        this.mapper = builder.mapper;
        this.baseUrl = builder.baseUrl;
        this.bearerToken = builder.bearerToken;
    }

    /**
     * The builder starts with the default mapper and no suppliers, so until baseUrl is set only
     * absolute http(s) URLs resolve.
     */
    public static Builder builder(Platform platform, ConfigManager configManager) {
        return new Builder();
    }

    /**
     * The raw response, whatever its status; fails only when the request cannot be made.
     */
    public CompletableFuture<HttpResponse<String>> postJsonAsync(String path, Object body) {
        // Serialization throws IOException, and a bad URL or missing base throws a
        // RuntimeException; both are returned as a failed future instead of being thrown.
        try {
            return http.sendAsync(post(path, body), HttpResponse.BodyHandlers.ofString());
        } catch (RuntimeException | IOException error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    /**
     * The body read as {@code type}, null when empty; a non-2xx status fails the future.
     */
    public <T> CompletableFuture<T> postJsonAsync(String path, Object body, Class<T> type) {
        // read throws CompletionException, which thenApply uses as the failure as it stands, so a
        // 404 fails the future with cause IOException "HTTP 404: ...".
        return postJsonAsync(path, body).thenApply(response -> read(response, type));
    }

    public <T> CompletableFuture<T> getJsonAsync(String path, Class<T> type) {
        try {
            return http.sendAsync(get(path), HttpResponse.BodyHandlers.ofString()).thenApply(response -> read(response, type));
        } catch (RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    public <T> T getJson(String path, Class<T> type) throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(get(path), HttpResponse.BodyHandlers.ofString());
        try {
            return read(response, type);
        } catch (CompletionException error) {
            // read wraps its IOException for the async paths; here the wrapper is removed so
            // callers see the IOException itself.
            throw error.getCause() instanceof IOException io ? io : new IOException(error.getCause().getMessage(), error.getCause());
        }
    }

    /**
     * Downloads to the file and returns the response, also for a non-2xx status.
     */
    public HttpResponse<Path> downloadToFile(String url, Path target) throws IOException, InterruptedException {
        HttpRequest request = request(url).GET().build();
        return http.send(request, HttpResponse.BodyHandlers.ofFile(target));
    }

    @Override
    public void close() {
        // java.net.http.HttpClient holds no resources that outlive its last request on Java 17.
    }

    private HttpRequest post(String path, Object body) throws IOException {
        // Serializing first means a body the mapper cannot write fails before any request is sent.
        byte[] json = mapper.writeValueAsBytes(body);
        return request(path)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(json))
                .build();
    }

    private HttpRequest get(String path) {
        return request(path).GET().build();
    }

    private HttpRequest.Builder request(String path) {
        HttpRequest.Builder request = HttpRequest.newBuilder(resolve(path))
                .timeout(TIMEOUT)
                .header("Accept", "application/json");
        // Read and trimmed at each request, so "  abc " sends "Bearer abc".
        String token = bearerToken != null ? bearerToken.get() : null;
        if (token != null && !token.isBlank()) {
            request.header("Authorization", "Bearer " + token.trim());
        }
        return request;
    }

    private URI resolve(String path) {
        String target = path != null ? path.trim() : "";
        // Absolute URLs skip the base URL entirely and work with none configured.
        if (target.startsWith("http://") || target.startsWith("https://")) {
            return URI.create(target);
        }
        String base = baseUrl != null ? baseUrl.get() : null;
        if (base == null || base.isBlank()) {
            throw new IllegalStateException("Base URL is not configured");
        }
        base = base.trim();
        // Trailing slashes are stripped and exactly one slash is put before the path, so a base
        // ending in "api//" with path "v1" or "/v1" gives ".../api/v1".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // A null or empty path gives the base followed by a single slash.
        return URI.create(base + (target.startsWith("/") ? target : "/" + target));
    }

    private <T> T read(HttpResponse<String> response, Class<T> type) {
        int status = response.statusCode();
        String body = response.body();
        // The trimmed body is added to the message when it has text, e.g. "HTTP 500: oops".
        if (status < 200 || status >= 300) {
            throw new CompletionException(new IOException("HTTP " + status + (body != null && !body.isBlank() ? ": " + body.trim() : "")));
        }
        // An empty 2xx body, such as from a 204, returns null instead of being passed to Jackson.
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            return mapper.readValue(body, type);
        } catch (IOException error) {
            throw new CompletionException(error);
        }
    }

    public static final class Builder {
        private ObjectMapper mapper = defaultMapper();
        private Supplier<String> baseUrl;
        private Supplier<String> bearerToken;

        private Builder() {
        }

        public Builder mapper(ObjectMapper mapper) {
            // Null brings back a new default mapper, so the field is never null.
            this.mapper = mapper != null ? mapper : defaultMapper();
            return this;
        }

        public Builder baseUrl(Supplier<String> baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder bearerToken(Supplier<String> bearerToken) {
            this.bearerToken = bearerToken;
            return this;
        }

        public MagicHttpClient build() {
            return new MagicHttpClient(this);
        }

        private static ObjectMapper defaultMapper() {
            ObjectMapper mapper = new ObjectMapper();
            // Registers every Jackson module found through ServiceLoader on the classpath, such as
            // Java time support when present.
            mapper.findAndRegisterModules();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper;
        }
    }
}
