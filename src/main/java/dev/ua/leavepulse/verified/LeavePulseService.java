/*
 * Connects the plugin to a remote backend and keeps that link running. It loads the verified
 * config and builds three HTTP client profiles that read their base URLs and bearer tokens from
 * whatever config is current. On start it builds either a gateway WebSocket reporter or a plain
 * HTTP metrics reporter, plus an auto-update manager. Linking accepts an RS256 JWT directly, or
 * swaps a code for one; it checks the claims and verifies the signature against keys fetched from
 * a JWKS endpoint, then stores the token and server id and rebuilds the reporter. Enrollment
 * registers the environment's public key, and proofs are signed with the matching private key.
 * Config change events compare string signatures of the old and new config, so only the affected
 * reporter, update manager or environment descriptor is rebuilt.
 */
package dev.ua.leavepulse.verified;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ua.leavepulse.verified.buffer.MetricsWalBuffer;
import dev.ua.leavepulse.verified.commands.LeavePulseCommandService;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.crypto.EnvironmentKeyStore;
import dev.ua.leavepulse.verified.crypto.ProofEnvelopeBuilder;
import dev.ua.leavepulse.verified.gateway.GatewayCommandHandler;
import dev.ua.leavepulse.verified.gateway.GatewayCommandResult;
import dev.ua.leavepulse.verified.gateway.GatewayMetricsReporter;
import dev.ua.leavepulse.verified.gateway.GatewayWebSocketClient;
import dev.ua.leavepulse.verified.http.EnvironmentEnrollClient;
import dev.ua.leavepulse.verified.http.EnvironmentEnrollRequest;
import dev.ua.leavepulse.verified.http.EnvironmentEnrollResponse;
import dev.ua.leavepulse.verified.http.ProofSubmitClient;
import dev.ua.leavepulse.verified.http.ProofSubmitRequest;
import dev.ua.leavepulse.verified.http.ProofSubmitResponse;
import dev.ua.leavepulse.verified.http.VerifiedPlayerStatsCache;
import dev.ua.leavepulse.verified.http.VerifiedPlayerStatsClient;
import dev.ua.leavepulse.verified.http.VerifiedPlayerStatsSnapshot;
import dev.ua.leavepulse.verified.identity.IdentityObservation;
import dev.ua.leavepulse.verified.identity.MinecraftNicknames;
import dev.ua.leavepulse.verified.metrics.MetricsProvider;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshot;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshotKind;
import dev.ua.leavepulse.verified.metrics.TelemetryCadenceFilter;
import dev.ua.leavepulse.verified.metrics.VerifiedIngestResponse;
import dev.ua.leavepulse.verified.metrics.VerifiedMetricsReporter;
import dev.ua.leavepulse.verified.relay.BackendRelay;
import dev.ua.leavepulse.verified.update.PluginUpdateManager;
import dev.ua.leavepulse.verified.update.PluginUpdateStatus;
import dev.ua.leavepulse.verified.verification.EnvironmentDescriptor;
import dev.ua.leavepulse.verified.verification.EnvironmentDetector;
import dev.ua.theroer.magicutils.bootstrap.MagicRuntime;
import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.http.MagicHttpClientProfile;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.ListenerSubscription;
import dev.ua.theroer.magicutils.platform.Platform;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The non-final fields are reassigned by start, by config change events and by the gateway link
 * path. Only backendRelay and environmentDescriptor are volatile. The atomic fields lastSentAt and
 * lastError are handed to the reporters this class creates, and those reporters write to them.
 */
public final class LeavePulseService implements AutoCloseable, LeavePulseCommandService {
    /**
     * Default Jackson settings, used to decode JWT segments and JWKS bodies. An unexpected field
     * in those documents is simply ignored by the tree-based reads below.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Built once per class. It is installed only on the server profile, so typed responses such as
     * the link exchange record still map when the server adds fields.
     */
    private static final ObjectMapper SERVER_API_MAPPER = createServerApiMapper();
    /**
     * Audience and issuer enforced by validateGatewayJwtClaims. The audience must always be
     * present, while the issuer is compared only when the token carries one.
     */
    private static final String EXPECTED_GATEWAY_AUDIENCE = "gateway";
    private static final String EXPECTED_GATEWAY_ISSUER = "leavepulse-auth";
    /**
     * 300_000 ms is five minutes. Every key parsed from one JWKS fetch gets the same absolute
     * expiry, computed once per fetch.
     */
    private static final long JWK_CACHE_TTL_MS = 300_000L;
    /**
     * Sent both in the plugin link exchange body and to each gateway WebSocket client built in
     * restartReporter, so both paths report the same generation.
     */
    private static final int PLUGIN_LINK_PROTOCOL_GENERATION = 2;
    /**
     * Static and shared by all instances, separate from the configurable profiles, so JWKS fetches
     * do not depend on profile state. Requests built in resolveGatewayPublicKey add their own 5
     * second timeout on top of this connect timeout.
     */
    private static final HttpClient JWK_HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private final Platform platform;
    private final ConfigManager configManager;
    private final LoggerCore logger;
    /**
     * Monitoring and server profiles share the ingest base URL but carry different bearer tokens;
     * the update profile sends none.
     */
    private final MagicHttpClientProfile<VerifiedConfig> monitoringProfile;
    private final MagicHttpClientProfile<VerifiedConfig> serverProfile;
    private final MagicHttpClientProfile<VerifiedConfig> updateProfile;
    private final ListenerSubscription configSubscription;
    /**
     * Written by the active reporter after sends and read by statusLine and statusSnapshot; null
     * means nothing has been sent since construction.
     */
    private final AtomicReference<Instant> lastSentAt = new AtomicReference<>();
    private final AtomicReference<String> lastError = new AtomicReference<>("");
    /**
     * Epoch milliseconds of the last player event that passed throttling. It starts at 0, so the
     * first event is never throttled.
     */
    private final AtomicLong lastEventSentMs = new AtomicLong(0L);
    /**
     * Static server fields from the last event delta. It is cleared on every reporter restart, so
     * the next event after a restart sends all static fields again.
     */
    private final AtomicReference<StaticSnapshot> lastStaticSnapshot = new AtomicReference<>();
    /**
     * Keyed by JWT kid. Entries are added in bulk per JWKS fetch and removed lazily when found
     * expired.
     */
    private final ConcurrentHashMap<String, CachedJwk> jwkCache = new ConcurrentHashMap<>();

    /**
     * Replaced wholesale in onConfigChanged; link and enrollment paths mutate the current instance
     * in place and then save it.
     */
    @Getter
    private VerifiedConfig config;
    private MetricsProvider provider;
    private GatewayCommandHandler commandHandler;
    private VerifiedPlayerStatsCache verifiedPlayerStatsCache;
    private VerifiedMetricsReporter reporter;
    private GatewayMetricsReporter gatewayReporter;
    private GatewayWebSocketClient gatewayClient;
    private TelemetryCadenceFilter telemetryCadenceFilter;
    private PluginUpdateManager updateManager;
    /**
     * Kept here so reporters built later by restartReporter receive the same relay as the ones
     * alive when it was set.
     */
    private volatile BackendRelay backendRelay;

    /**
     * Null until start runs with gateway enabled and configured, and set back to null on every
     * reporter restart and on shutdown.
     */
    public GatewayWebSocketClient getGatewayClient() {
        return gatewayClient;
    }

    /**
     * Each call goes through the profile's require, so callers get the client matching the latest
     * profile refresh.
     */
    public MagicHttpClient getServerClient() {
        return serverProfile != null ? serverProfile.require() : null;
    }

    public MagicHttpClient getMonitoringClient() {
        return monitoringProfile != null ? monitoringProfile.require() : null;
    }

    /**
     * The relay is stored first so a restart racing with this call still picks it up, then it is
     * pushed to whichever reporter currently exists.
     */
    public void setBackendRelay(BackendRelay relay) {
        this.backendRelay = relay;
        if (gatewayReporter != null) gatewayReporter.setBackendRelay(relay);
        if (reporter != null) reporter.setBackendRelay(relay);
    }

    @Getter
    private volatile EnvironmentDescriptor environmentDescriptor;
    @Getter
    private final EnvironmentKeyStore environmentKeyStore;
    /**
     * Read by link exchange, the gateway client, the update manager and environment detection;
     * they keep these defaults if start is never called.
     */
    private String pluginVersion = "0.0.0";
    private String pluginPlatform = "unknown";

    /**
     * The steps run in a fixed order. Config is loaded or registered first. A missing server id is
     * then filled from a stored token, and the key store is loaded or generated. The profiles are
     * built next; they resolve URLs and tokens lazily through method references. The derived
     * player-stats client needs serverProfile, so it is built last. A null logger falls back to
     * the runtime's LoggerCore component.
     */
    public LeavePulseService(MagicRuntime runtime, LoggerCore logger) {
        this.platform = Objects.requireNonNull(runtime, "runtime").platform();
        this.configManager = runtime.configManager();
        this.logger = logger != null ? logger : runtime.requireComponent(LoggerCore.class);
        this.config = this.configManager.getConfig(VerifiedConfig.class);
        if (this.config == null) {
            this.config = this.configManager.register(VerifiedConfig.class);
        }
        // Runs before any reader of the server id, so a saved gateway token whose server_id or sub
        // claim is positive fills in an id of zero or less.
        applyGatewayDerivedConfig();
        this.environmentKeyStore = new EnvironmentKeyStore(platform.configDir(), this.logger);
        this.environmentKeyStore.loadOrGenerate();
        // Resolvers receive the config instance from the profile, so base URL and bearer token
        // follow the ingest section on each refresh.
        this.monitoringProfile = MagicHttpClientProfile.builder(runtime, "leavepulse.http.monitoring", VerifiedConfig.class)
                .sections("ingest")
                .baseUrl(this::resolveMonitoringBaseUrl)
                .bearerAuth(this::resolveMonitoringToken)
                .build();
        // Uses the lenient mapper and the gateway token as bearer. Link exchange, enrollment,
        // proofs, player stats and server name lookups all go through this profile.
        this.serverProfile = MagicHttpClientProfile.builder(runtime, "leavepulse.http.server", VerifiedConfig.class)
                .sections("ingest", "gateway")
                .configure(builder -> builder.mapper(SERVER_API_MAPPER))
                .baseUrl(this::resolveServerBaseUrl)
                .bearerAuth(this::resolveServerBearerToken)
                .build();
        // No bearer auth. Its base URL falls back to the ingest base URL when the auto_update base
        // URL is blank.
        this.updateProfile = MagicHttpClientProfile.builder(runtime, "leavepulse.http.update", VerifiedConfig.class)
                .sections("auto_update", "ingest")
                .baseUrl(this::resolveUpdateBaseUrl)
                .build();
        // Change events go to onConfigChanged, which swaps config and rebuilds only what changed.
        this.configSubscription = this.configManager.subscribeChanges(VerifiedConfig.class, this::onConfigChanged);
        refreshDerivedClients();
    }

    /**
     * Uses the same defaults the four-argument overload applies to null or blank values.
     */
    public void start(MetricsProvider provider, GatewayCommandHandler commandHandler) {
        start(provider, commandHandler, "0.0.0", "unknown");
    }

    /**
     * Plugin platform must be set before refreshEnvironmentDescriptor, because detection takes it
     * as input. Provider and command handler must be set before restartReporter, which returns
     * without building anything while provider is null. Calling start again rebuilds the reporter
     * and the update manager.
     */
    public void start(MetricsProvider provider, GatewayCommandHandler commandHandler,
                      String pluginVersion, String pluginPlatform) {
        this.provider = provider;
        this.commandHandler = commandHandler;
        this.pluginVersion = pluginVersion == null || pluginVersion.isBlank() ? "0.0.0" : pluginVersion.trim();
        this.pluginPlatform = pluginPlatform == null || pluginPlatform.isBlank() ? "unknown" : pluginPlatform.trim();
        refreshEnvironmentDescriptor();
        applyGatewayDerivedConfig();
        refreshDerivedClients();
        restartReporter();
        restartAutoUpdate();

        // The gateway section's flag wins whenever a gateway is configured; the ingest flag
        // applies only to the HTTP path.
        boolean sendOnStartup = config.isGatewayConfigured()
                ? config.getGateway().isSendOnStartup()
                : config.getIngest().isSendOnStartup();
        if (sendOnStartup) {
            if (config.isGatewayConfigured() && gatewayClient != null) {
                // The wait allows one reconnect interval plus 5 seconds, and never less than 5
                // seconds. For example, reconnectSeconds 10 gives 10 * 1000 + 5000 = 15000 ms, and
                // 0 or a negative value gives 5000 ms.
                long timeoutMs = Math.max(5_000L, (config.getGateway().getReconnectSeconds() * 1000L) + 5_000L);
                gatewayClient.waitForReady(timeoutMs)
                        .thenCompose(ignored -> triggerSend())
                        .exceptionally(error -> {
                            triggerSend().exceptionally(ignored -> null);
                            return null;
                        });
            } else {
                // HTTP transport has no connection to wait for; the returned future is not
                // observed here.
                triggerSend();
            }
        }
    }

    @Override
    public CompletableFuture<Void> reload() {
        // Only asks the config manager to reload. whenComplete logs a failure, and the returned
        // future still completes with the same error.
        return configManager.reloadAsync(VerifiedConfig.class)
                .whenComplete((ignored, error) -> {
                    if (error != null) {
                        logger.warn("Config reload failed: " + error.getMessage());
                    }
                });
    }

    @Override
    public CompletableFuture<VerifiedIngestResponse> triggerSend() {
        // Uses the provider's default snapshot kind; before start there is no provider, and an
        // empty snapshot is sent.
        MetricsSnapshot snapshot = provider != null ? provider.snapshot() : MetricsSnapshot.empty();
        return triggerSend(snapshot);
    }

    public CompletableFuture<VerifiedIngestResponse> triggerSend(MetricsSnapshot snapshot) {
        // restartReporter leaves at most one of the two reporters non-null, and the gateway one is
        // checked first.
        if (gatewayReporter != null) {
            return gatewayReporter.sendSnapshot(snapshot);
        }
        // Both reporters are null only when restartReporter returned early because config or
        // provider was null, for example before start.
        if (reporter == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Reporter not initialized"));
        }
        return reporter.sendSnapshot(snapshot);
    }

    /**
     * Remembers a player in the verified stats cache. No-op when there is no cache or no server id yet.
     */
    public void rememberVerifiedPlayer(String playerId, String playerName) {
        // Read once into a local so a concurrent refreshDerivedClients cannot swap the cache
        // between the null check and the call.
        VerifiedPlayerStatsCache cache = this.verifiedPlayerStatsCache;
        long serverId = config != null ? config.getServerId() : 0L;
        if (cache == null || serverId <= 0L) {
            return;
        }
        cache.rememberPlayer(playerId, playerName, serverId);
    }

    /**
     * Returns the verified stats snapshot for a player from the cache, or an empty snapshot when
     * there is no cache or no server id yet.
     */
    public VerifiedPlayerStatsSnapshot getVerifiedPlayerStats(String playerId, String playerName) {
        // Same single read of the cache field as rememberVerifiedPlayer; a server id of zero or
        // less means the server is not linked yet.
        VerifiedPlayerStatsCache cache = this.verifiedPlayerStatsCache;
        long serverId = config != null ? config.getServerId() : 0L;
        if (cache == null || serverId <= 0L) {
            return VerifiedPlayerStatsSnapshot.empty();
        }
        return cache.getSnapshot(playerId, playerName, serverId);
    }

    /**
     * Unlike the two lookups above this needs no server id, and it returns null rather than an
     * empty value when no cache exists.
     */
    public String resolveVerifiedPlayerName(String playerId) {
        VerifiedPlayerStatsCache cache = this.verifiedPlayerStatsCache;
        if (cache == null) {
            return null;
        }
        return cache.resolveKnownName(playerId);
    }

    @Getter
    @AllArgsConstructor
    public static final class ConnectResult {
        private final LinkGatewayResult linkResult;
        private final EnvironmentEnrollResponse enrollResult;
        private final String enrollWarning;

        /**
         * True only when both the gateway link and the environment enrollment produced results.
         */
        public boolean isFullyConnected() {
            return linkResult != null && enrollResult != null;
        }
    }

    /**
     * Unified connect: stores Gateway token + server_id, then enrolls the environment
     * in a single operation. The result also reports partial failures.
     *
     * @param code connection code or direct JWT
     * @return completed future with gateway link + enrollment status
     */
    @Override
    public CompletableFuture<ConnectResult> connect(String code) {
        if (config == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Config is not loaded"));
        }
        // Trimmed before the blank check, so a code made only of spaces is rejected like a null
        // one.
        String token = code != null ? code.trim() : "";
        if (token.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Connection code is required"));
        }
        // Enrollment runs only after the link succeeds, so the new server id is already in config;
        // a link failure fails the whole future.
        return linkGatewayToken(token).thenCompose(linkResult -> {
            // A link without a key pair still counts as a success, reported with a warning and no
            // enrollment.
            if (!environmentKeyStore.hasKeyPair()) {
                return CompletableFuture.completedFuture(new ConnectResult(linkResult, null, "Keypair not available, enrollment skipped"));
            }
            return enrollEnvironment()
                    .<ConnectResult>thenApply(enrollResult -> new ConnectResult(linkResult, enrollResult, null))
                    .exceptionally(enrollError -> {
                        // Failures inside the chained futures usually arrive wrapped in
                        // CompletionException, so the cause's message is preferred when there is a
                        // cause.
                        String msg = enrollError.getCause() != null ? enrollError.getCause().getMessage() : enrollError.getMessage();
                        return new ConnectResult(linkResult, null, "Enrollment failed: " + msg);
                    });
        });
    }

    /**
     * Input that has the JWT shape is verified and applied directly. Anything else is treated as a
     * one-time code and posted to the exchange endpoint, which must answer with a JWT that then
     * goes through the same verification.
     */
    public CompletableFuture<LinkGatewayResult> linkGatewayToken(String rawToken) {
        if (config == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Config is not loaded"));
        }
        String token = rawToken != null ? rawToken.trim() : "";
        if (token.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Token is required"));
        }
        if (looksLikeJwt(token)) {
            return applyGatewayJwtToken(token, null);
        }

        // Record component names are snake_case because Jackson uses them as the JSON field names
        // of the request body.
        PluginLinkExchangeRequest request = new PluginLinkExchangeRequest(token, pluginVersion, pluginPlatform, PLUGIN_LINK_PROTOCOL_GENERATION);
        // The server profile attaches the gateway token currently in config as bearer, which can
        // be empty before the first link.
        return serverProfile.require()
                .postJsonAsync("/servers/verification/plugin/exchange", request, PluginLinkExchangeResponse.class)
                .thenCompose(response -> {
                    if (response == null || response.token() == null || response.token().isBlank()) {
                        return CompletableFuture.failedFuture(new IllegalStateException("Link exchange response missing token"));
                    }
                    // The server may send a WebSocket URL along with the token; it is applied only
                    // when non-blank, after normalization.
                    String wsUrlOverride = response.ws_url();
                    return applyGatewayJwtToken(response.token().trim(), wsUrlOverride);
                });
    }

    @Override
    public CompletableFuture<EnvironmentEnrollResponse> enrollEnvironment() {
        if (config == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Config is not loaded"));
        }
        if (!environmentKeyStore.hasKeyPair()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Environment keypair not available"));
        }

        // Preconditions are checked in order: config, key pair, then a non-blank public key. The
        // first one that fails decides the error.
        String publicKeyBase64 = environmentKeyStore.getPublicKeyBase64();
        if (publicKeyBase64 == null || publicKeyBase64.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Public key not available"));
        }

        EnvironmentDescriptor env = environmentDescriptor;
        // A null descriptor is detected on demand; if detection still yields null, the literal
        // defaults below are sent instead.
        if (env == null) {
            refreshEnvironmentDescriptor();
            env = environmentDescriptor;
        }

        // The second argument is always null here. The capability list is fixed and sent unchanged
        // on every enrollment.
        EnvironmentEnrollRequest request = new EnvironmentEnrollRequest(
                config.getServerId(),
                null,
                env != null ? env.environmentKind() : "ingress",
                env != null ? env.serverRole() : "standalone",
                env != null ? env.topologyFamily() : "standalone",
                env != null ? env.editionSurface() : "java",
                env != null ? env.identityMode() : "java_online",
                publicKeyBase64,
                List.of("project_possession", "challenge_completion", "session_observation")
        );

        EnvironmentEnrollClient enrollClient = new EnvironmentEnrollClient(serverProfile.require());
        // The response is accepted only when both project_id and environment_id are positive. The
        // key id is replaced only when the server returns a non-blank one, so a stored key id
        // survives a response without one.
        return enrollClient.enroll(request).thenApply(response -> {
            if (response != null && response.project_id > 0 && response.environment_id > 0) {
                config.setProjectId(response.project_id);
                config.setEnvironmentId(response.environment_id);
                if (response.active_key_id != null && !response.active_key_id.isBlank()) {
                    config.setActiveKeyId(response.active_key_id);
                }
                // A failed save is only logged. The in-memory ids still let submitProof work for
                // this session, but they are lost on the next config load.
                try {
                    configManager.save(config);
                } catch (Exception e) {
                    logger.warn("Failed to save config after enrollment: " + e.getMessage());
                }
                logger.info("Environment enrolled: project_id=" + response.project_id
                        + " id=" + response.environment_id
                        + " status=" + response.authority_status
                        + " key=" + response.active_key_id);
                return response;
            }
            // Thrown from inside thenApply, so the returned future fails with the
            // IllegalStateException as its cause.
            throw new CompletionException(new IllegalStateException("Enrollment response missing project_id or environment_id"));
        });
    }

    @Override
    public CompletableFuture<ProofSubmitResponse> submitProof(String challengeId, UUID playerUuid, String username) {
        if (config == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Config is not loaded"));
        }
        long environmentId = config.getEnvironmentId();
        if (environmentId <= 0) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Environment not enrolled. Use /leavepulse connect or /leavepulse enroll first."));
        }
        if (!environmentKeyStore.hasKeyPair()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Environment keypair not available"));
        }
        if (challengeId == null || challengeId.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Challenge ID is required"));
        }
        if (playerUuid == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Player UUID is required"));
        }

        IdentityObservation observation = MinecraftNicknames.observe(username, playerUuid);
        // Canonical player id is the UUID's string form forced to lower case.
        String canonicalPlayerId = playerUuid.toString().toLowerCase();

        EnvironmentDescriptor env = environmentDescriptor;
        if (env == null) {
            refreshEnvironmentDescriptor();
            env = environmentDescriptor;
        }

        long projectId = config.getProjectId();
        if (projectId <= 0) {
            return CompletableFuture.failedFuture(new IllegalStateException("Project ID is not enrolled. Re-run /leavepulse enroll."));
        }

        // A blank stored key id becomes null in the envelope rather than an empty string.
        String activeKeyId = config.getActiveKeyId();
        try {
            ProofSubmitRequest request = new ProofEnvelopeBuilder()
                    .challengeId(challengeId.trim())
                    .projectId(projectId)
                    .environmentId(environmentId)
                    .keyId(activeKeyId != null && !activeKeyId.isBlank() ? activeKeyId : null)
                    .observation(observation)
                    .canonicalPlayerId(canonicalPlayerId)
                    .sessionMode(resolveProofSessionMode(env))
                    .buildAndSign(environmentKeyStore.getPrivateKey());

            ProofSubmitClient proofClient = new ProofSubmitClient(serverProfile.require());
            // whenComplete only logs the challenge, project, environment and key ids with the
            // error detail; callers still receive the same result or failure.
            return proofClient.submit(request).whenComplete((response, error) -> {
                if (error != null) {
                    logger.warn("Proof submission failed: challenge_id=" + request.challenge_id
                            + " project_id=" + request.project_id
                            + " environment_id=" + request.environment_id
                            + " key_id=" + (request.key_id != null ? request.key_id : "")
                            + " detail=" + error.getMessage());
                }
            });
        } catch (Exception e) {
            return CompletableFuture.failedFuture(new IllegalStateException("Failed to sign proof: " + e.getMessage(), e));
        }
    }

    /**
     * Maps the identity mode to the session mode sent with proofs. For example FLOODGATE_BRIDGE
     * gives "online", LOCAL_ONLY gives "offline", and UNKNOWN or a null descriptor gives null.
     */
    static String resolveProofSessionMode(EnvironmentDescriptor environment) {
        if (environment == null) {
            return null;
        }
        return switch (environment.identityModeEnum()) {
            case JAVA_ONLINE, BEDROCK_ONLINE, FLOODGATE_BRIDGE -> "online";
            case JAVA_OFFLINE, LOCAL_ONLY -> "offline";
            case UNKNOWN -> null;
        };
    }

    /**
     * Sends a one-way bridge.event over the gateway WS for a server power event.
     */
    public void notifyBridgePowerEvent(String eventType, String platform) {
        // Silent no-op without a gateway client or a non-blank event type; the HTTP transport
        // never sends these events.
        if (gatewayClient == null || eventType == null || eventType.isBlank()) return;
        // Map.of rejects null values, so a null platform is replaced with "unknown" before
        // building the nested map.
        var payload = java.util.Map.<String, Object>of(
                "event_type", eventType,
                "player_id", "system",
                "player_name", "Server",
                "extra", java.util.Map.of("platform", platform != null ? platform : "unknown")
        );
        // Fire and forget: any failure of the one-way request is swallowed.
        gatewayClient.sendOneWayRequest("bridge.event", payload, 2000L).exceptionally(ignored -> null);
    }

    /**
     * Sends a rate-limited event snapshot for generic player activity.
     */
    public void notifyPlayerActivity() {
        // Passes nulls for player fields, so only event_type is added on top of the provider's
        // extras.
        notifyPlayerEvent("player_activity", null, null, null);
    }

    /**
     * Sends at most one event snapshot per configured interval. The interval and the on/off flag
     * come from the gateway section when a gateway is configured and from the ingest section
     * otherwise. Static fields are sent only when they changed since the last event, and send
     * failures are ignored.
     */
    public void notifyPlayerEvent(String eventType,
                                  String playerId,
                                  String playerUsername,
                                  Integer onlineDelta) {
        if (config == null || !config.isEnabled()) {
            return;
        }
        boolean useGateway = config.isGatewayConfigured();
        boolean sendOnEvents = useGateway
                ? config.getGateway().isSendOnPlayerEvents()
                : config.getIngest().isSendOnPlayerEvents();
        if (!sendOnEvents) {
            return;
        }
        int minIntervalSeconds = useGateway
                ? config.getGateway().getEventMinIntervalSeconds()
                : config.getIngest().getEventMinIntervalSeconds();
        // Negative intervals are clamped to 0, which turns throttling off. For example, 5 seconds
        // gives 5000 ms; with the last send at 10000 and now at 13000, the gap of 3000 is below
        // 5000 and the event is dropped.
        long minIntervalMs = Math.max(0, minIntervalSeconds) * 1000L;
        long now = System.currentTimeMillis();
        long last = lastEventSentMs.get();
        if (minIntervalMs > 0 && now - last < minIntervalMs) {
            return;
        }
        // Two threads can both pass the interval check; only the one whose compareAndSet succeeds
        // sends, and the other drops its event.
        if (!lastEventSentMs.compareAndSet(last, now)) {
            return;
        }
        // Requests the EVENT kind of snapshot, unlike the periodic triggerSend path.
        MetricsSnapshot current = provider != null
                ? provider.snapshot(MetricsSnapshotKind.EVENT)
                : MetricsSnapshot.empty();
        // Starts from a copy of the provider's extras, so event fields with the same keys
        // overwrite provider values without changing the provider's map.
        Map<String, Object> extras = new LinkedHashMap<>();
        if (current.extra() != null) {
            extras.putAll(current.extra());
        }
        if (eventType != null && !eventType.isBlank()) {
            extras.put("event_type", eventType);
        }
        if (playerId != null && !playerId.isBlank()) {
            extras.put("player_id", playerId);
        }
        if (playerUsername != null && !playerUsername.isBlank()) {
            extras.put("player_name", playerUsername);
        }
        if (onlineDelta != null) {
            extras.put("online_delta", onlineDelta);
        }
        // The delta also updates lastStaticSnapshot, even though the send result is not checked.
        MetricsSnapshot delta = buildDeltaSnapshot(current, extras);
        triggerSend(delta).exceptionally(error -> null);
    }

    public String statusLine() {
        // Produces text such as "lastSend=never transport=http", with " error=..." appended only
        // when a non-blank error is stored.
        Instant last = lastSentAt.get();
        String lastText = last != null ? last.toString() : "never";
        String error = lastError.get();
        // For the gateway transport the reporter's own status text follows "transport=gateway".
        String transport = gatewayReporter != null ? "transport=gateway " + gatewayReporter.statusLine() : "transport=http";
        if (error != null && !error.isBlank()) {
            return "lastSend=" + lastText + " " + transport + " error=" + error;
        }
        return "lastSend=" + lastText + " " + transport;
    }

    @Override
    public StatusSnapshot statusSnapshot() {
        Instant last = lastSentAt.get();
        String lastText = last != null ? last.toString() : "never";
        String error = lastError.get();
        String transport = gatewayReporter != null ? "gateway" : "http";
        String ws = "disabled";
        if (gatewayReporter != null) {
            String raw = gatewayReporter.statusLine();
            ws = raw != null && raw.startsWith("ws=")
                    ? raw.substring(3)
                    : raw != null ? raw : "unknown";
        }
        String errorText = error != null && !error.isBlank() ? error : "";
        return new StatusSnapshot(lastText, transport, ws, errorText);
    }

    @Override
    public PluginUpdateStatus pluginUpdateStatus() {
        // updateManager is null when config was null at the last restart, before start, or after
        // shutdown. A placeholder status with the current plugin version is returned then, and the
        // channel falls back to "stable".
        if (updateManager == null) {
            String channel = config != null && config.getAutoUpdate() != null ? config.getAutoUpdate().getChannel() : "stable";
            return new PluginUpdateStatus(
                    "disabled",
                    pluginVersion,
                    "",
                    channel,
                    Instant.now().toString(),
                    "",
                    "Auto-update manager is not initialized"
            );
        }
        return updateManager.status();
    }

    @Override
    public CompletableFuture<PluginUpdateStatus> checkPluginUpdateNow() {
        // Fails instead of returning a placeholder, because there is no manager to run a check.
        if (updateManager == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Auto-update manager is not initialized"));
        }
        return updateManager.checkNow();
    }

    @Override
    public CompletableFuture<PluginUpdateStatus> applyPluginUpdateNow() {
        // Same precondition as checkPluginUpdateNow.
        if (updateManager == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Auto-update manager is not initialized"));
        }
        return updateManager.applyNow();
    }

    /**
     * Reports enrollment readiness from config and the key store. Calling it may refresh the
     * environment descriptor. For example server id 42, project id 7 and environment id 0 give
     * enrolled false and proofReady false; proofReady also needs a key pair.
     */
    public VerificationEnvironmentDiagnosticsSnapshot verificationEnvironmentDiagnosticsSnapshot() {
        // A placeholder key store snapshot with every flag false and every text empty stands in
        // when the key store is absent.
        EnvironmentKeyStore.DiagnosticsSnapshot keyStoreSnapshot = environmentKeyStore != null
                ? environmentKeyStore.diagnosticsSnapshot()
                : new EnvironmentKeyStore.DiagnosticsSnapshot(false, false, false, "", false, "", false, "", "");
        EnvironmentDescriptor env = environmentDescriptor;
        if (env == null) {
            refreshEnvironmentDescriptor();
            env = environmentDescriptor;
        }
        long serverId = config != null ? config.getServerId() : 0L;
        long projectId = config != null ? config.getProjectId() : 0L;
        long environmentId = config != null ? config.getEnvironmentId() : 0L;
        String activeKeyId = config != null ? config.getActiveKeyId() : "";
        boolean enrolled = projectId > 0L && environmentId > 0L;
        boolean proofReady = serverId > 0L && enrolled && keyStoreSnapshot.keyPairAvailable();
        return new VerificationEnvironmentDiagnosticsSnapshot(
                serverId,
                serverId > 0L,
                projectId,
                projectId > 0L,
                environmentId,
                environmentId > 0L,
                activeKeyId != null && !activeKeyId.isBlank(),
                enrolled,
                proofReady,
                getServerClient() != null,
                env != null ? env.environmentKind() : "",
                env != null ? env.serverRole() : "",
                env != null ? env.topologyFamily() : "",
                env != null ? env.editionSurface() : "",
                env != null ? env.identityMode() : "",
                keyStoreSnapshot
        );
    }

    /**
     * Describes the stored gateway token without storing anything. A missing token, a token
     * without JWT shape, and a token that fails to decode each yield a snapshot with empty fields.
     * Otherwise claims are checked locally, and the signature check runs only when the claims pass
     * and the timeout is positive. That check blocks the calling thread for up to the timeout.
     */
    public GatewayTokenDiagnosticsSnapshot gatewayTokenDiagnosticsSnapshot(long signatureVerificationTimeoutMs) {
        String token = config != null && config.getGateway() != null ? config.getGateway().getToken() : "";
        long configuredServerId = config != null ? config.getServerId() : 0L;
        if (token == null || token.isBlank()) {
            return new GatewayTokenDiagnosticsSnapshot(
                    false,
                    false,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    0L,
                    configuredServerId,
                    configuredServerId > 0L,
                    false,
                    false,
                    "",
                    false,
                    false,
                    "",
                    "",
                    ""
            );
        }

        // The snapshot carries a SHA-256 hex digest of this trimmed token, never the token text.
        String normalizedToken = token.trim();
        boolean jwtLike = looksLikeJwt(normalizedToken);
        if (!jwtLike) {
            return new GatewayTokenDiagnosticsSnapshot(
                    true,
                    false,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    0L,
                    configuredServerId,
                    configuredServerId > 0L,
                    false,
                    false,
                    "Malformed JWT",
                    false,
                    false,
                    "",
                    "",
                    ""
            );
        }

        try {
            // looksLikeJwt guaranteed at least two non-empty leading segments, so parts[0] and
            // parts[1] exist; a third or later segment is not read here.
            String[] parts = normalizedToken.split("\\.");
            JsonNode header = decodeJwtPart(parts[0], "header");
            JsonNode payload = decodeJwtPart(parts[1], "payload");
            // path() returns a missing node for absent fields, so asText falls back to "" and
            // asLong to 0 instead of throwing.
            String algorithm = header.path("alg").asText("");
            String kid = header.path("kid").asText("").trim();
            String tokenType = payload.path("type").asText("");
            String issuer = payload.path("iss").asText("");
            String audience = describeAudience(payload.get("aud"));
            String expiresAt = describeInstantEpochSeconds(payload.path("exp").asLong(0L));
            String notBefore = describeInstantEpochSeconds(payload.path("nbf").asLong(0L));
            String issuedAt = describeInstantEpochSeconds(payload.path("iat").asLong(0L));
            // server_id wins when it is a positive number or numeric text, and sub is used only as
            // a fallback. For example server_id "abc" with sub "42" gives 42.
            long claimedServerId = parsePositiveLongClaim(payload.get("server_id"));
            if (claimedServerId <= 0L) {
                claimedServerId = parsePositiveLongClaim(payload.get("sub"));
            }

            boolean claimsValid = false;
            String localValidationError = "";
            try {
                // Uses the same claim rules as linking, plus the positive server id rule, so
                // claimsValid predicts whether verifyGatewayLinkClaims would accept the token.
                validateGatewayJwtClaims(payload);
                if (claimedServerId <= 0L) {
                    throw new IllegalArgumentException("Token does not contain a valid server_id");
                }
                claimsValid = true;
            } catch (Exception error) {
                localValidationError = error.getMessage() != null ? error.getMessage() : "Invalid gateway token";
            }

            boolean signatureVerificationAttempted = false;
            boolean signatureVerified = false;
            String signatureVerificationError = "";
            if (claimsValid && signatureVerificationTimeoutMs > 0L) {
                signatureVerificationAttempted = true;
                try {
                    // Fetches the JWKS if the kid is not cached, which can add cache entries as a
                    // side effect of this diagnostic.
                    verifyGatewayLinkClaims(normalizedToken).get(signatureVerificationTimeoutMs, TimeUnit.MILLISECONDS);
                    signatureVerified = true;
                } catch (TimeoutException error) {
                    signatureVerificationError = "Gateway token signature verification timed out";
                } catch (Exception error) {
                    signatureVerificationError = rootCauseMessage(error);
                }
            }

            return new GatewayTokenDiagnosticsSnapshot(
                    true,
                    true,
                    algorithm,
                    kid,
                    tokenType,
                    issuer,
                    audience,
                    expiresAt,
                    issuedAt,
                    claimedServerId,
                    configuredServerId,
                    configuredServerId > 0L,
                    configuredServerId > 0L && claimedServerId > 0L && configuredServerId == claimedServerId,
                    claimsValid,
                    localValidationError,
                    signatureVerificationAttempted,
                    signatureVerified,
                    signatureVerificationError,
                    notBefore,
                    fingerprintValue(normalizedToken)
            );
        } catch (Exception error) {
            // Reached when a segment fails base64url or JSON decoding; the token is still reported
            // as configured and JWT-like.
            return new GatewayTokenDiagnosticsSnapshot(
                    true,
                    true,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    0L,
                    configuredServerId,
                    configuredServerId > 0L,
                    false,
                    false,
                    rootCauseMessage(error),
                    false,
                    false,
                    "",
                    "",
                    fingerprintValue(normalizedToken)
            );
        }
    }

    /**
     * Resolves a server_id to {@code "project / server"}, or just the server name when the project
     * name is blank or the same. Returns an empty string if the server is unreachable or the id is unknown.
     */
    @Override
    public CompletableFuture<String> resolveServerName(long serverId) {
        // Non-positive ids and a missing client short-circuit to an empty name without a request.
        if (serverId <= 0L) {
            return CompletableFuture.completedFuture("");
        }
        MagicHttpClient client = getServerClient();
        if (client == null) {
            return CompletableFuture.completedFuture("");
        }
        // For example project "Alpha" with server "Lobby" gives "Alpha / Lobby", while project
        // "Lobby" with server "Lobby" gives just "Lobby"; any HTTP or parse failure becomes "".
        return client.getJsonAsync("/servers/" + serverId, com.fasterxml.jackson.databind.JsonNode.class)
                .thenApply(node -> {
                    if (node == null) return "";
                    String name = node.path("name").asText("").trim();
                    String projectName = node.path("project_name").asText("").trim();
                    if (!projectName.isBlank() && !projectName.equals(name)) {
                        return projectName + " / " + name;
                    }
                    return name;
                })
                .exceptionally(error -> "");
    }

    public void shutdown() {
        // The config subscription is closed before any component is torn down. Reporters and the
        // update manager are nulled after their own shutdown, and the gateway client reference is
        // only cleared.
        configSubscription.close();
        if (reporter != null) {
            reporter.shutdown();
            reporter = null;
        }
        if (gatewayReporter != null) {
            gatewayReporter.shutdown();
            gatewayReporter = null;
        }
        if (updateManager != null) {
            updateManager.shutdown();
            updateManager = null;
        }
        monitoringProfile.close();
        serverProfile.close();
        updateProfile.close();
        gatewayClient = null;
    }

    @Override
    public void close() {
        shutdown();
    }

    /**
     * Always tears down both reporters and clears the gateway client, the cadence filter and the
     * static snapshot. Only then does it decide what to build, so a null config or provider leaves
     * everything stopped. The gateway path is taken only when the config is enabled and a gateway
     * is configured; otherwise the HTTP reporter is created whatever isEnabled returns.
     */
    private void restartReporter() {
        if (reporter != null) {
            reporter.shutdown();
        }
        if (gatewayReporter != null) {
            gatewayReporter.shutdown();
        }
        reporter = null;
        gatewayReporter = null;
        gatewayClient = null;
        telemetryCadenceFilter = null;
        lastStaticSnapshot.set(null);
        if (config == null || provider == null) {
            return;
        }
        telemetryCadenceFilter = new TelemetryCadenceFilter(config);
        if (config.isEnabled() && config.isGatewayConfigured()) {
            gatewayClient = new GatewayWebSocketClient(platform, configManager, logger, config, commandHandler,
                    pluginVersion, pluginPlatform, PLUGIN_LINK_PROTOCOL_GENERATION);
            // When the gateway asks for state, a full send runs and the reply carries the accepted
            // count, or 0 for a null response, or the error message.
            gatewayClient.setStateRequestHandler(() -> triggerSend()
                    .thenApply(response -> GatewayCommandResult.ok(Map.of(
                            "status", "state_sent",
                            "accepted", response != null ? response.accepted() : 0
                    )))
                    .exceptionally(error -> GatewayCommandResult.error(error.getMessage())));
            // Only the gateway reporter gets a disk buffer, and the buffer may be null when its
            // size is zero or less or it fails to open.
            MetricsWalBuffer gatewayWal = createWalBuffer("buffer/gateway");
            gatewayReporter = new GatewayMetricsReporter(
                    logger,
                    config,
                    provider,
                    gatewayClient,
                    lastSentAt,
                    lastError,
                    this::applyTelemetryCadence,
                    gatewayWal
            );
            // The relay is applied before start so the reporter has it from its first send.
            gatewayReporter.setBackendRelay(backendRelay);
            gatewayReporter.start();
            return;
        }

        reporter = new VerifiedMetricsReporter(
                logger,
                config,
                monitoringProfile.require(),
                provider,
                lastSentAt,
                lastError,
                this::applyTelemetryCadence
        );
        reporter.setBackendRelay(backendRelay);
        reporter.start();
    }

    /**
     * Returns null when no buffer is configured or it cannot be opened, and both reporters'
     * callers accept null. The configured value is scaled by 1024 * 1024, so 16 becomes 16777216.
     */
    private MetricsWalBuffer createWalBuffer(String subdir) {
        int maxMb = config.getIngest().getBufferMaxMb();
        if (maxMb <= 0) {
            return null;
        }
        try {
            Path dir = platform.configDir().resolve(subdir);
            var wal = new MetricsWalBuffer(dir, (long) maxMb * 1024 * 1024, 512 * 1024, logger);
            wal.open();
            return wal;
        } catch (IOException e) {
            logger.warn("Failed to open WAL buffer at " + subdir + ": " + e.getMessage() + " — running without disk buffer");
            return null;
        }
    }

    /**
     * Handed to the reporters as a function, so each call reads the current filter field and the
     * filter replaced on restart takes effect. A null snapshot is replaced with an empty one
     * before filtering.
     */
    private MetricsSnapshot applyTelemetryCadence(MetricsSnapshot snapshot) {
        MetricsSnapshot safe = snapshot != null ? snapshot : MetricsSnapshot.empty();
        if (telemetryCadenceFilter == null) {
            return safe;
        }
        return telemetryCadenceFilter.apply(safe);
    }

    /**
     * The update manager gets suppliers, not values: updateProfile::require and the lambda reading
     * config see the latest profile and config on every call, so it needs a restart only when the
     * auto-update signature changes.
     */
    private void restartAutoUpdate() {
        if (updateManager != null) {
            updateManager.shutdown();
            updateManager = null;
        }
        if (config == null) {
            return;
        }
        updateManager = new PluginUpdateManager(platform, logger, updateProfile::require, () -> config, pluginVersion, pluginPlatform);
        updateManager.start();
    }

    /**
     * Checks only the shape: a non-empty first segment, a non-empty second segment, and at least
     * one character after the second dot. "a.b.c" passes; ".b.c", "a..c" and "a.b." fail.
     */
    private boolean looksLikeJwt(String token) {
        if (token == null) {
            return false;
        }
        int first = token.indexOf('.');
        if (first <= 0) {
            return false;
        }
        int second = token.indexOf('.', first + 1);
        return second > first + 1 && second < token.length() - 1;
    }

    /**
     * Verifies the signature and claims before touching config, so a rejected token changes
     * nothing. Server id and token are then set in memory, and the optional WebSocket URL override
     * is normalized. Saving and rebuilding run on the IO scheduler. The server profile is
     * refreshed before the derived clients and the reporter are rebuilt, so they use the new
     * bearer token and URL.
     */
    private CompletableFuture<LinkGatewayResult> applyGatewayJwtToken(String jwt, String wsUrlOverride) {
        return verifyGatewayLinkClaims(jwt).thenCompose(claims -> {
            try {
                applyGatewayLinkConfig(claims);
                if (wsUrlOverride != null && !wsUrlOverride.isBlank()) {
                    config.getGateway().setWsUrl(normalizeGatewayWsUrl(wsUrlOverride));
                }
            } catch (Exception error) {
                return CompletableFuture.failedFuture(new IllegalStateException("Invalid gateway token: " + error.getMessage(), error));
            }

            return platform.scheduler().supplyIo(() -> {
                try {
                    configManager.save(config);
                    refreshServerProfileRuntime();
                    refreshDerivedClients();
                    restartReporter();
                    return new LinkGatewayResult(
                            claims.serverId(),
                            config != null && config.getGateway() != null ? config.getGateway().getWsUrl() : ""
                    );
                } catch (CompletionException error) {
                    throw error;
                } catch (Exception error) {
                    throw new CompletionException(new IllegalStateException("Failed to apply gateway link: " + error.getMessage(), error));
                }
            });
        });
    }

    /**
     * Returns the input unchanged unless it parses as a ws URI with a host that
     * shouldUpgradeWsToWss accepts. Then only the scheme becomes wss, with user info, port, path,
     * query and fragment kept. Any parse or rebuild error also returns the input unchanged.
     */
    private String normalizeGatewayWsUrl(String wsUrlOverride) {
        String raw = wsUrlOverride != null ? wsUrlOverride.trim() : "";
        if (raw.isBlank()) {
            return raw;
        }
        URI wsUri;
        try {
            wsUri = URI.create(raw);
        } catch (Exception ignored) {
            return raw;
        }

        String scheme = wsUri.getScheme();
        if (scheme == null || !scheme.equalsIgnoreCase("ws")) {
            return raw;
        }

        String host = wsUri.getHost();
        if (host == null || host.isBlank()) {
            return raw;
        }

        if (!shouldUpgradeWsToWss(host, wsUri.getPort())) {
            return raw;
        }

        try {
            return new URI(
                    "wss",
                    wsUri.getUserInfo(),
                    host,
                    wsUri.getPort(),
                    wsUri.getPath(),
                    wsUri.getQuery(),
                    wsUri.getFragment()
            ).toString();
        } catch (Exception ignored) {
            return raw;
        }
    }

    /**
     * One fixed host is always upgraded. Any other host is upgraded only when the server base URL
     * is https on the same host, compared case-insensitively, and the ports agree or either side
     * has none. For example an https base on host H with no port accepts ws on H at port 9000,
     * while a base port 8443 rejects ws port 9000.
     */
    private boolean shouldUpgradeWsToWss(String wsHost, int wsPort) {
        if (wsHost.equalsIgnoreCase("api.service-host.example")) {
            return true;
        }

        URI serverBaseUri;
        try {
            String serverBaseUrl = resolveServerBaseUrl(config);
            if (serverBaseUrl == null || serverBaseUrl.isBlank()) {
                return false;
            }
            serverBaseUri = URI.create(serverBaseUrl.trim());
        } catch (Exception ignored) {
            return false;
        }

        String baseScheme = serverBaseUri.getScheme();
        String baseHost = serverBaseUri.getHost();
        if (baseScheme == null || !baseScheme.equalsIgnoreCase("https") || baseHost == null || baseHost.isBlank()) {
            return false;
        }
        if (!baseHost.equalsIgnoreCase(wsHost)) {
            return false;
        }

        int basePort = serverBaseUri.getPort();
        return wsPort == -1 || basePort == -1 || basePort == wsPort;
    }

    /**
     * Parsing happens synchronously and becomes a failed future on error. The key lookup is
     * asynchronous. Claim validation and signature verification run in the continuation, and each
     * failure is reported as an invalid gateway token.
     */
    private CompletableFuture<GatewayLinkClaims> verifyGatewayLinkClaims(String token) {
        GatewayTokenEnvelope envelope;
        try {
            envelope = parseGatewayTokenEnvelope(token);
        } catch (Exception error) {
            return CompletableFuture.failedFuture(new IllegalStateException("Invalid gateway token: " + error.getMessage(), error));
        }
        return resolveGatewayPublicKey(envelope.kid()).thenApply(publicKey -> {
            try {
                validateGatewayJwtClaims(envelope.payload());
                verifyGatewaySignature(envelope.signingInput(), envelope.signature(), publicKey);
                long serverId = parsePositiveLongClaim(envelope.payload().get("server_id"));
                if (serverId <= 0L) {
                    serverId = parsePositiveLongClaim(envelope.payload().get("sub"));
                }
                if (serverId <= 0L) {
                    throw new IllegalArgumentException("Token does not contain a valid server_id");
                }
                // Returns the original token text, which applyGatewayLinkConfig later stores
                // unchanged.
                return new GatewayLinkClaims(token, serverId);
            } catch (Exception error) {
                throw new CompletionException(new IllegalStateException("Invalid gateway token: " + error.getMessage(), error));
            }
        });
    }

    /**
     * Requires exactly three segments, alg RS256 and a non-blank kid. The signing input is the
     * first two segments as received, because the signature covers the encoded text and not the
     * decoded JSON.
     */
    private GatewayTokenEnvelope parseGatewayTokenEnvelope(String token) throws Exception {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Malformed JWT");
        }
        JsonNode header = decodeJwtPart(parts[0], "header");
        JsonNode payload = decodeJwtPart(parts[1], "payload");
        String algorithm = header.path("alg").asText("");
        if (!"RS256".equals(algorithm)) {
            throw new IllegalArgumentException("Unsupported JWT algorithm");
        }
        String kid = header.path("kid").asText("").trim();
        if (kid.isBlank()) {
            throw new IllegalArgumentException("JWT kid is missing");
        }
        String signingInput = parts[0] + "." + parts[1];
        byte[] signature = Base64.getUrlDecoder().decode(padBase64Url(parts[2]));
        return new GatewayTokenEnvelope(signingInput, signature, kid, payload);
    }

    private JsonNode decodeJwtPart(String segment, String name) throws Exception {
        if (segment == null || segment.isBlank()) {
            throw new IllegalArgumentException("Missing JWT " + name);
        }
        // Padding is added first, then URL-safe base64 is decoded, and the bytes are parsed as
        // UTF-8 JSON text.
        byte[] decoded = Base64.getUrlDecoder().decode(padBase64Url(segment));
        JsonNode node = OBJECT_MAPPER.readTree(new String(decoded, StandardCharsets.UTF_8));
        if (node == null || node.isMissingNode()) {
            throw new IllegalArgumentException("Invalid JWT " + name);
        }
        return node;
    }

    /**
     * Type and issuer are compared only when present, the audience must be present and allowed,
     * and exp and nbf are ignored when zero or missing. For example, with now at 1000, exp 1000 is
     * already expired because the check is now >= exp, and nbf 1001 is not active yet.
     */
    private void validateGatewayJwtClaims(JsonNode payload) {
        String tokenType = payload.path("type").asText("");
        if (!tokenType.isBlank() && !"ws_access".equals(tokenType)) {
            throw new IllegalArgumentException("Token type is not ws_access");
        }
        String issuer = payload.path("iss").asText("");
        if (!issuer.isBlank() && !EXPECTED_GATEWAY_ISSUER.equals(issuer)) {
            throw new IllegalArgumentException("Token issuer is not allowed");
        }
        if (!hasAudience(payload.get("aud"), EXPECTED_GATEWAY_AUDIENCE)) {
            throw new IllegalArgumentException("Token audience is not allowed");
        }
        long now = Instant.now().getEpochSecond();
        long exp = payload.path("exp").asLong(0L);
        if (exp > 0L && now >= exp) {
            throw new IllegalArgumentException("Token is expired");
        }
        long nbf = payload.path("nbf").asLong(0L);
        if (nbf > 0L && now < nbf) {
            throw new IllegalArgumentException("Token is not active yet");
        }
    }

    /**
     * Accepts a single string or an array containing the string; numbers, objects, null and a
     * missing claim all fail.
     */
    private boolean hasAudience(JsonNode audClaim, String requiredAudience) {
        if (audClaim == null || audClaim.isMissingNode() || audClaim.isNull()) {
            return false;
        }
        if (audClaim.isTextual()) {
            return requiredAudience.equals(audClaim.asText(""));
        }
        if (audClaim.isArray()) {
            for (JsonNode value : audClaim) {
                if (value != null && value.isTextual() && requiredAudience.equals(value.asText(""))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void verifyGatewaySignature(String signingInput, byte[] signature, RSAPublicKey publicKey) throws Exception {
        // SHA256withRSA over the UTF-8 bytes of the signing input is the RS256 check the envelope
        // parser required.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(signingInput.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(signature)) {
            throw new IllegalArgumentException("Token signature verification failed");
        }
    }

    /**
     * Returns a cached key while it is unexpired and drops an expired entry before fetching. The
     * JWKS URL is built from the ingest base URL, and normalizeBaseUrl throws when that URL is
     * blank. A non-2xx response fails the future with the status code.
     */
    private CompletableFuture<RSAPublicKey> resolveGatewayPublicKey(String kid) {
        CachedJwk cached = jwkCache.get(kid);
        long nowMs = System.currentTimeMillis();
        if (cached != null && cached.expiresAtMs() > nowMs) {
            return CompletableFuture.completedFuture(cached.key());
        }
        if (cached != null) {
            jwkCache.remove(kid);
        }

        URI jwksUri = URI.create(normalizeBaseUrl(resolveMonitoringBaseUrl(config)) + "/auth/.well-known/jwks.json");
        HttpRequest request = HttpRequest.newBuilder(jwksUri)
                .GET()
                .timeout(Duration.ofSeconds(5))
                .build();
        return JWK_HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        throw new CompletionException(new IllegalStateException("Failed to fetch JWKS: HTTP " + response.statusCode()));
                    }
                    return parseAndCacheJwk(response.body(), kid);
                });
    }

    /**
     * Caches every usable RSA key in the set, not just the one requested. Entries without a kid,
     * of another key type, or missing n or e are skipped. If the requested kid is absent the call
     * fails, but the other keys stay cached.
     */
    private RSAPublicKey parseAndCacheJwk(String body, String requiredKid) {
        try {
            JsonNode root = OBJECT_MAPPER.readTree(body);
            JsonNode keys = root.path("keys");
            if (!keys.isArray()) {
                throw new IllegalArgumentException("JWKS response is malformed");
            }
            long expiresAtMs = System.currentTimeMillis() + JWK_CACHE_TTL_MS;
            RSAPublicKey selected = null;
            for (JsonNode keyNode : keys) {
                String kid = keyNode.path("kid").asText("").trim();
                if (kid.isBlank()) {
                    continue;
                }
                String kty = keyNode.path("kty").asText("");
                if (!"RSA".equalsIgnoreCase(kty)) {
                    continue;
                }
                String n = keyNode.path("n").asText("");
                String e = keyNode.path("e").asText("");
                if (n.isBlank() || e.isBlank()) {
                    continue;
                }
                // A malformed modulus or exponent on any entry throws here and fails the whole
                // parse, even when the requested kid appears elsewhere in the set.
                RSAPublicKey publicKey = toRsaPublicKey(n, e);
                jwkCache.put(kid, new CachedJwk(publicKey, expiresAtMs));
                if (kid.equals(requiredKid)) {
                    selected = publicKey;
                }
            }
            if (selected == null) {
                throw new IllegalArgumentException("JWKS does not contain kid=" + requiredKid);
            }
            return selected;
        } catch (CompletionException error) {
            throw error;
        } catch (Exception error) {
            throw new CompletionException(new IllegalStateException("Failed to parse JWKS: " + error.getMessage(), error));
        }
    }

    private RSAPublicKey toRsaPublicKey(String modulus, String exponent) throws Exception {
        byte[] nBytes = Base64.getUrlDecoder().decode(padBase64Url(modulus));
        byte[] eBytes = Base64.getUrlDecoder().decode(padBase64Url(exponent));
        // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte with its
        // high bit set does not make the modulus negative.
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, nBytes), new BigInteger(1, eBytes));
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    /**
     * Every trailing slash is removed, so "base//" becomes "base" and path joins do not produce a
     * double slash.
     */
    private String normalizeBaseUrl(String baseUrl) {
        String normalized = baseUrl != null ? baseUrl.trim() : "";
        if (normalized.isBlank()) {
            throw new IllegalStateException("Auth base URL is not configured");
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private static ObjectMapper createServerApiMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Registers any Jackson modules found on the classpath, such as date and time support,
        // before the unknown-properties rule is relaxed.
        mapper.findAndRegisterModules();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * Online count and extras are always sent, while each static field is sent only when it
     * differs from the previous event's value, compared with Objects.equals. For example, the
     * first event after a restart sends all four; if the next has max players 100 again but a new
     * motd, maxPlayers is null and motd is set.
     */
    private MetricsSnapshot buildDeltaSnapshot(MetricsSnapshot current, Map<String, Object> extras) {
        StaticSnapshot last = lastStaticSnapshot.get();
        StaticSnapshot next = new StaticSnapshot(
                current.maxPlayers(),
                current.version(),
                current.motd(),
                current.favicon()
        );
        // Stored before the comparison fields are derived, so the next event compares against this
        // snapshot whether or not this one's send succeeds.
        lastStaticSnapshot.set(next);
        boolean first = last == null;

        Integer maxPlayers = first || !Objects.equals(last.maxPlayers(), next.maxPlayers()) ? next.maxPlayers() : null;
        String version = first || !Objects.equals(last.version(), next.version()) ? next.version() : null;
        String motd = first || !Objects.equals(last.motd(), next.motd()) ? next.motd() : null;
        String favicon = first || !Objects.equals(last.favicon(), next.favicon()) ? next.favicon() : null;

        return new MetricsSnapshot(
                current.online(),
                maxPlayers,
                version,
                motd,
                favicon,
                extras
        );
    }

    private void onConfigChanged(VerifiedConfig updated, Set<String> changedSections) {
        // Signatures are taken from the old config before the swap, because they are the only
        // record of the previous values.
        String previousReporterSignature = reporterConfigSignature(config);
        String previousAutoUpdateSignature = autoUpdateConfigSignature(config);
        String previousEnvironmentSignature = environmentConfigSignature(config);
        this.config = updated;
        // Both run on every change, so a new gateway token can supply a server id and the stats
        // cache is rebuilt against the current server profile.
        applyGatewayDerivedConfig();
        refreshDerivedClients();
        // Only rebuild what the changed settings actually affect.
        if (!Objects.equals(previousEnvironmentSignature, environmentConfigSignature(config))) {
            refreshEnvironmentDescriptor();
        }
        if (!Objects.equals(previousReporterSignature, reporterConfigSignature(config))) {
            restartReporter();
        }
        if (!Objects.equals(previousAutoUpdateSignature, autoUpdateConfigSignature(config))) {
            restartAutoUpdate();
        }
    }

    /**
     * Replaces the cache with a new instance bound to the server profile's current client, or
     * clears it when config is null.
     */
    private void refreshDerivedClients() {
        if (config == null) {
            this.verifiedPlayerStatsCache = null;
            return;
        }
        this.verifiedPlayerStatsCache = new VerifiedPlayerStatsCache(
                logger,
                new VerifiedPlayerStatsClient(serverProfile.require())
        );
    }

    /**
     * Missing environment settings are passed as empty strings and left to the detector;
     * pluginPlatform must already be set, which is why start sets it first.
     */
    private void refreshEnvironmentDescriptor() {
        VerifiedConfig.Environment env = config != null ? config.getEnvironment() : null;
        this.environmentDescriptor = EnvironmentDetector.detect(
                pluginPlatform,
                env != null ? env.getKind() : "",
                env != null ? env.getRole() : "",
                env != null ? env.getTopology() : "",
                env != null ? env.getEditionSurface() : "",
                env != null ? env.getIdentityMode() : ""
        );
    }

    /**
     * A failed refresh is only logged, so linking continues with the previous profile settings.
     */
    private void refreshServerProfileRuntime() {
        try {
            serverProfile.refresh();
        } catch (Exception error) {
            logger.warn("Failed to refresh LeavePulse server profile: " + error.getMessage());
        }
    }

    private boolean affectsReporter(Set<String> changedSections) {
        return affectsAny(changedSections, "ingest", "gateway", "telemetry", "utils");
    }

    private boolean affectsAutoUpdate(Set<String> changedSections) {
        return affectsAny(changedSections, "auto_update", "ingest");
    }

    /**
     * Joins every reporter-relevant setting with "|", so changing any one of them changes the
     * string. A null config gives "", and a missing section leaves empty slots. For example,
     * changing only the warm telemetry interval yields a different signature and a reporter
     * restart.
     */
    private String reporterConfigSignature(VerifiedConfig currentConfig) {
        if (currentConfig == null) {
            return "";
        }
        VerifiedConfig.Ingest ingest = currentConfig.getIngest();
        VerifiedConfig.Gateway gateway = currentConfig.getGateway();
        VerifiedConfig.Telemetry telemetry = currentConfig.getTelemetry();
        VerifiedConfig.Utils utils = currentConfig.getUtils();
        return String.join("|",
                Boolean.toString(currentConfig.isEnabled()),
                Long.toString(currentConfig.getServerId()),
                ingest != null ? safeString(ingest.getBaseUrl()) : "",
                ingest != null ? safeString(ingest.getToken()) : "",
                ingest != null ? Integer.toString(ingest.getIntervalSeconds()) : "",
                ingest != null ? Boolean.toString(ingest.isSendOnStartup()) : "",
                ingest != null ? Boolean.toString(ingest.isSendOnPlayerEvents()) : "",
                ingest != null ? Integer.toString(ingest.getEventMinIntervalSeconds()) : "",
                ingest != null ? Integer.toString(ingest.getBufferMaxMb()) : "",
                gateway != null ? safeString(gateway.getWsUrl()) : "",
                gateway != null ? safeString(gateway.getToken()) : "",
                gateway != null ? Integer.toString(gateway.getReconnectSeconds()) : "",
                gateway != null ? Integer.toString(gateway.getReconnectMaxSeconds()) : "",
                gateway != null ? Integer.toString(gateway.getReconnectJitterSeconds()) : "",
                gateway != null ? Integer.toString(gateway.getBootstrapStableSeconds()) : "",
                gateway != null ? Boolean.toString(gateway.isSendOnStartup()) : "",
                gateway != null ? Boolean.toString(gateway.isSendOnPlayerEvents()) : "",
                gateway != null ? Integer.toString(gateway.getEventMinIntervalSeconds()) : "",
                telemetry != null ? Integer.toString(telemetry.getWarmIntervalSeconds()) : "",
                telemetry != null ? Integer.toString(telemetry.getColdIntervalSeconds()) : "",
                telemetry != null ? Integer.toString(telemetry.getStaticIntervalSeconds()) : "",
                utils != null ? Boolean.toString(utils.isDebugLogPayload()) : ""
        );
    }

    /**
     * A null config or a missing auto_update section gives "", so adding or removing the section
     * counts as a change.
     */
    private String autoUpdateConfigSignature(VerifiedConfig currentConfig) {
        if (currentConfig == null || currentConfig.getAutoUpdate() == null) {
            return "";
        }
        VerifiedConfig.AutoUpdate auto = currentConfig.getAutoUpdate();
        return String.join("|",
                Boolean.toString(auto.isEnabled()),
                safeString(auto.getBaseUrl()),
                safeString(auto.getChannel()),
                Integer.toString(auto.getIntervalMinutes()),
                Boolean.toString(auto.isAutoDownload()),
                Boolean.toString(auto.isApplyOnRestart()),
                Boolean.toString(auto.isAllowMajor()),
                Boolean.toString(auto.isUseModrinthFallback()),
                safeString(auto.getPublicKey())
        );
    }

    /**
     * Covers the five values passed to EnvironmentDetector; changing any of them triggers a
     * descriptor refresh.
     */
    private String environmentConfigSignature(VerifiedConfig currentConfig) {
        if (currentConfig == null || currentConfig.getEnvironment() == null) {
            return "";
        }
        VerifiedConfig.Environment environment = currentConfig.getEnvironment();
        return String.join("|",
                safeString(environment.getKind()),
                safeString(environment.getRole()),
                safeString(environment.getTopology()),
                safeString(environment.getEditionSurface()),
                safeString(environment.getIdentityMode())
        );
    }

    /**
     * A null or empty set counts as affecting every section. Otherwise an entry matches a section
     * when it is equal to it, is a dotted child of it, or is a dotted parent of it. For example
     * "gateway.ws_url" matches "gateway", but "ingestion" does not match "ingest".
     */
    private boolean affectsAny(Set<String> changedSections, String... sections) {
        if (changedSections == null || changedSections.isEmpty()) {
            return true;
        }
        for (String changed : changedSections) {
            if (changed == null || changed.isBlank()) {
                continue;
            }
            String normalizedChanged = changed.trim();
            for (String section : sections) {
                if (section.equals(normalizedChanged)
                        || section.startsWith(normalizedChanged + ".")
                        || normalizedChanged.startsWith(section + ".")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Also serves as the server base URL and the fallback update base URL, and it is the base for
     * the JWKS address.
     */
    private String resolveMonitoringBaseUrl(VerifiedConfig currentConfig) {
        return currentConfig != null && currentConfig.getIngest() != null
                ? currentConfig.getIngest().getBaseUrl()
                : "";
    }

    private String safeString(String value) {
        return value != null ? value : "";
    }

    private String resolveMonitoringToken(VerifiedConfig currentConfig) {
        return currentConfig != null && currentConfig.getIngest() != null
                ? currentConfig.getIngest().getToken()
                : "";
    }

    private String resolveServerBaseUrl(VerifiedConfig currentConfig) {
        return resolveMonitoringBaseUrl(currentConfig);
    }

    /**
     * Returns "" instead of null when no gateway token is stored.
     */
    private String resolveServerBearerToken(VerifiedConfig currentConfig) {
        if (currentConfig == null || currentConfig.getGateway() == null) {
            return "";
        }
        String token = currentConfig.getGateway().getToken();
        return token != null ? token : "";
    }

    /**
     * A non-blank auto_update base URL wins; otherwise the ingest base URL is used.
     */
    private String resolveUpdateBaseUrl(VerifiedConfig currentConfig) {
        if (currentConfig != null
                && currentConfig.getAutoUpdate() != null) {
            String base = currentConfig.getAutoUpdate().getBaseUrl();
            if (base != null && !base.isBlank()) {
                return base;
            }
        }
        return resolveMonitoringBaseUrl(currentConfig);
    }

    private record PluginLinkExchangeRequest(
            String code,
            String plugin_version,
            String plugin_platform,
            Integer plugin_protocol_generation
    ) {
    }

    /**
     * Only token and ws_url are read by linkGatewayToken; the other fields map only so the
     * response can be bound.
     */
    private record PluginLinkExchangeResponse(
            String token,
            String token_type,
            Integer expires_in,
            Long server_id,
            String ws_url
    ) {
    }

    /**
     * Decodes only the payload, with no key lookup, so it works during config loading without
     * network access. It needs at least two segments, rejects a non-ws_access type, and takes the
     * server id from server_id or else sub.
     */
    private GatewayLinkClaims parseGatewayLinkClaims(String token) throws Exception {
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Malformed JWT");
        }
        String payloadPart = parts[1];
        byte[] decoded = Base64.getUrlDecoder().decode(padBase64Url(payloadPart));
        JsonNode payload = OBJECT_MAPPER.readTree(new String(decoded, StandardCharsets.UTF_8));
        if (payload == null || payload.isMissingNode()) {
            throw new IllegalArgumentException("Missing JWT payload");
        }
        String tokenType = payload.path("type").asText("");
        if (!tokenType.isBlank() && !"ws_access".equals(tokenType)) {
            throw new IllegalArgumentException("Token type is not ws_access");
        }
        long serverId = parsePositiveLongClaim(payload.get("server_id"));
        if (serverId <= 0L) {
            serverId = parsePositiveLongClaim(payload.get("sub"));
        }
        if (serverId <= 0L) {
            throw new IllegalArgumentException("Token does not contain a valid server_id");
        }
        return new GatewayLinkClaims(token, serverId);
    }

    /**
     * Changes the config only in memory; the caller saves it afterwards on the IO scheduler.
     */
    private void applyGatewayLinkConfig(GatewayLinkClaims claims) throws Exception {
        if (config == null) {
            throw new IllegalStateException("Config is not loaded");
        }
        config.setServerId(claims.serverId());
        config.getGateway().setToken(claims.token());
    }

    /**
     * Fills the server id only when it is zero or less and a gateway with a non-blank token is
     * configured, so an existing id is never overwritten here.
     */
    private void applyGatewayDerivedConfig() {
        if (config == null) {
            return;
        }
        if (config.getServerId() > 0) {
            return;
        }
        if (!config.isGatewayConfigured()) {
            return;
        }
        String token = config.getGateway().getToken();
        if (token == null || token.isBlank()) {
            return;
        }
        try {
            GatewayLinkClaims claims = parseGatewayLinkClaims(token);
            if (claims.serverId() > 0) {
                config.setServerId(claims.serverId());
            }
        } catch (Exception ignored) {
            // Invalid token is reported by connection/status checks, not config loading.
        }
    }

    /**
     * Accepts positive JSON numbers and numeric text. For example 42 and "42" give 42, while "-1",
     * "x", an empty string, a boolean or null give 0.
     */
    private static long parsePositiveLongClaim(JsonNode node) {
        if (node == null || node.isNull()) {
            return 0L;
        }
        if (node.isNumber()) {
            long value = node.asLong(0L);
            return value > 0L ? value : 0L;
        }
        if (node.isTextual()) {
            String text = node.asText("").trim();
            if (text.isEmpty()) {
                return 0L;
            }
            try {
                long value = Long.parseLong(text);
                return value > 0L ? value : 0L;
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }
        return 0L;
    }

    /**
     * URL-safe JWT segments drop their padding, so it is restored from the length mod 4. For
     * example "abcdef" (mod 2) becomes "abcdef==" and "abcdefg" (mod 3) gets one "=". A remainder
     * of 1 cannot be valid base64 and throws.
     */
    private static String padBase64Url(String input) {
        int mod = input.length() % 4;
        if (mod == 0) {
            return input;
        }
        return switch (mod) {
            case 2 -> input + "==";
            case 3 -> input + "=";
            default -> throw new IllegalArgumentException("Invalid JWT payload encoding");
        };
    }

    /**
     * Zero or negative means the claim is absent; otherwise the result is ISO-8601 UTC, so 60
     * gives "1970-01-01T00:01:00Z".
     */
    private static String describeInstantEpochSeconds(long epochSeconds) {
        if (epochSeconds <= 0L) {
            return "";
        }
        return Instant.ofEpochSecond(epochSeconds).toString();
    }

    /**
     * Text is returned as is, and arrays are joined with ", " with non-text entries skipped. Any
     * other JSON type falls back to its JSON text.
     */
    private static String describeAudience(JsonNode audClaim) {
        if (audClaim == null || audClaim.isMissingNode() || audClaim.isNull()) {
            return "";
        }
        if (audClaim.isTextual()) {
            return audClaim.asText("");
        }
        if (audClaim.isArray()) {
            StringBuilder builder = new StringBuilder();
            for (JsonNode node : audClaim) {
                if (node == null || !node.isTextual()) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(node.asText(""));
            }
            return builder.toString();
        }
        return audClaim.toString();
    }

    /**
     * Unwraps CompletionException layers and wrappers whose message equals their cause's, and
     * stops at the first distinct message. For example, a CompletionException around
     * IllegalStateException("Invalid gateway token: X") whose cause says "X" stops at the
     * IllegalStateException, because the two messages differ. A missing or blank message gives
     * "unknown".
     */
    private static String rootCauseMessage(Throwable error) {
        Throwable current = error;
        while (current != null) {
            if (current instanceof CompletionException && current.getCause() != null) {
                current = current.getCause();
                continue;
            }
            if (current.getCause() != null
                    && current.getMessage() != null
                    && current.getMessage().equals(current.getCause().getMessage())) {
                current = current.getCause();
                continue;
            }
            break;
        }
        if (current == null || current.getMessage() == null || current.getMessage().isBlank()) {
            return "unknown";
        }
        return current.getMessage();
    }

    /**
     * A 64-character lowercase hex SHA-256 of the UTF-8 text, or "" for blank input or a digest
     * failure.
     */
    private static String fingerprintValue(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Holds the signed text with the decoded signature and payload, so the key can be fetched by
     * kid before any claim is trusted.
     */
    private record GatewayTokenEnvelope(
            String signingInput,
            byte[] signature,
            String kid,
            JsonNode payload
    ) {
    }

    /**
     * expiresAtMs is absolute epoch milliseconds, set once per JWKS fetch.
     */
    private record CachedJwk(
            RSAPublicKey key,
            long expiresAtMs
    ) {
    }

    @Getter
    @AllArgsConstructor
    public static final class StatusSnapshot {
        /**
         * lastSend is an ISO instant or "never"; error is "" when no error is stored.
         */
        private final String lastSend;
        private final String transport;
        private final String ws;
        private final String error;
    }

    @Getter
    @AllArgsConstructor
    public static final class LinkGatewayResult {
        private final long serverId;
        /**
         * The WebSocket URL stored after the link, including any normalized override, or "" when
         * the gateway section is missing.
         */
        private final String wsUrl;
    }

    /**
     * Built by verificationEnvironmentDiagnosticsSnapshot; the configured flags mirror whether
     * each id is positive.
     */
    public record VerificationEnvironmentDiagnosticsSnapshot(
            long serverId,
            boolean serverIdConfigured,
            long projectId,
            boolean projectIdConfigured,
            long environmentId,
            boolean environmentIdConfigured,
            boolean activeKeyIdConfigured,
            boolean enrolled,
            boolean proofReady,
            boolean serverClientPresent,
            String environmentKind,
            String serverRole,
            String topologyFamily,
            String editionSurface,
            String identityMode,
            EnvironmentKeyStore.DiagnosticsSnapshot keyStore
    ) {
    }

    /**
     * Fields the early exits do not reach are left as "", 0 or false, so a reader must check
     * tokenConfigured, jwtLike and claimsValid before trusting the rest.
     */
    public record GatewayTokenDiagnosticsSnapshot(
            boolean tokenConfigured,
            boolean jwtLike,
            String algorithm,
            String kid,
            String tokenType,
            String issuer,
            String audience,
            String expiresAt,
            String issuedAt,
            long claimedServerId,
            long configuredServerId,
            boolean configuredServerIdPresent,
            boolean serverIdMatchesConfig,
            boolean claimsValid,
            String localValidationError,
            boolean signatureVerificationAttempted,
            boolean signatureVerified,
            String signatureVerificationError,
            String notBefore,
            String tokenFingerprint
    ) {
    }

    private record GatewayLinkClaims(
            String token,
            long serverId
    ) {
    }

    /**
     * A null field compared with a null field counts as unchanged in buildDeltaSnapshot, so it is
     * not resent.
     */
    private record StaticSnapshot(
            Integer maxPlayers,
            String version,
            String motd,
            String favicon
    ) {
    }
}
