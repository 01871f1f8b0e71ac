/*
 * Registers ten runtime health checks for the LeavePulse plugin into a diagnostics registry, and
 * offers thin wrappers that build the matching diagnostics subcommands. Each check is a BaseCheck
 * record whose lambda calls one private outcome method. That method fetches the current service
 * object from a Supplier when the check runs, reads its config or diagnostics snapshot, and maps
 * the state to an ok, warn, fail or skipped DiagnosticResult with an ordered detail map. The two
 * network checks first resolve an endpoint URL from config, then do a DNS lookup and a TCP connect
 * bounded by a 2500 ms timeout. Every result is computed synchronously and handed back as an
 * already completed future, so slow lookups block the thread that runs the check.
 */
package dev.ua.leavepulse.verified.diagnostics;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.gateway.GatewayWebSocketClient;
import dev.ua.leavepulse.verified.maintenance.MaintenanceController;
import dev.ua.leavepulse.verified.relay.BackendRelay;
import dev.ua.leavepulse.verified.verification.EnvironmentDescriptor;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.commands.SubCommandSpec;
import dev.ua.theroer.magicutils.commands.TypeParserRegistry;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticCheck;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticContext;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticRegistry;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticResult;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticSeverity;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsCommandSupport;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Static-only holder: the class is final and its constructor is private, so callers use it only
 * through registryConfigurer and the subcommand helpers.
 */
public final class VerifiedDiagnosticsSupport {
    /**
     * The same limit is used as the connect timeout for each resolved address in probeEndpoint and
     * is passed to gatewayTokenDiagnosticsSnapshot. With three resolved addresses that all time
     * out, one endpoint probe can take about 3 × 2500 = 7500 ms plus the DNS lookup.
     */
    private static final long NETWORK_PROBE_TIMEOUT_MS = 2500L;

    private VerifiedDiagnosticsSupport() {
    }

    /**
     * The suppliers are captured, not called, so each check reads the current object on every run
     * instead of the object that existed at registration. A null supplier is treated the same as a
     * supplier that returns null.
     */
    public static Consumer<DiagnosticRegistry> registryConfigurer(Supplier<LeavePulseService> serviceSupplier,
                                                                  Supplier<WhitelistService> whitelistServiceSupplier,
                                                                  Supplier<GameAuthService> gameAuthServiceSupplier,
                                                                  Supplier<MaintenanceController> maintenanceControllerSupplier,
                                                                  Supplier<BackendRelay> backendRelaySupplier) {
        return registry -> {
            // A null registry is ignored silently, so applying the configurer to null registers
            // nothing and throws nothing.
            if (registry == null) {
                return;
            }

            // Each check's id and suite strings are repeated inside its outcome method, because
            // the result carries its own id and suite. Renaming a check means editing both places.
            registry.register(new BaseCheck(
                    "leavepulse.service.present",
                    "leavepulse",
                    "LeavePulse service is initialized and exposes runtime state",
                    DiagnosticSeverity.CRITICAL,
                    context -> serviceOutcome(serviceSupplier)
            ));

            // Registered as WARNING rather than CRITICAL, and whitelistOutcome returns skipped
            // when the service is absent, so a runtime without whitelist integration is not
            // reported as failing.
            registry.register(new BaseCheck(
                    "leavepulse.whitelist.service",
                    "leavepulse.whitelist",
                    "Whitelist service is initialized when whitelist integration is active",
                    DiagnosticSeverity.WARNING,
                    context -> whitelistOutcome(whitelistServiceSupplier)
            ));

            registry.register(new BaseCheck(
                    "leavepulse.gateway.client",
                    "leavepulse.gateway",
                    "Gateway transport is configured and exposes actionable runtime state",
                    DiagnosticSeverity.WARNING,
                    context -> gatewayClientOutcome(serviceSupplier)
            ));

            registry.register(new BaseCheck(
                    "leavepulse.gateway.token",
                    "leavepulse.gateway",
                    "Gateway token is present, locally valid, and matches the configured runtime",
                    DiagnosticSeverity.WARNING,
                    context -> gatewayTokenOutcome(serviceSupplier)
            ));

            // INFO severity, because gameAuthOutcome only reports whether the service exists and
            // never returns warn or fail.
            registry.register(new BaseCheck(
                    "leavepulse.auth.service",
                    "leavepulse.auth",
                    "Game auth service is initialized when PIN auth is active",
                    DiagnosticSeverity.INFO,
                    context -> gameAuthOutcome(gameAuthServiceSupplier)
            ));

            registry.register(new BaseCheck(
                    "leavepulse.verification.environment",
                    "leavepulse.verification",
                    "Verification environment enrollment and local proof-signing prerequisites are ready",
                    DiagnosticSeverity.WARNING,
                    context -> verificationEnvironmentOutcome(serviceSupplier)
            ));

            registry.register(new BaseCheck(
                    "leavepulse.maintenance.controller",
                    "leavepulse.maintenance",
                    "Maintenance controller is initialized",
                    DiagnosticSeverity.WARNING,
                    context -> maintenanceOutcome(maintenanceControllerSupplier)
            ));

            // Like the auth check, an absent relay gives skipped, because backendRelayOutcome
            // treats a missing relay as a runtime that does not use one.
            registry.register(new BaseCheck(
                    "leavepulse.backend_relay",
                    "leavepulse.relay",
                    "Backend relay state is available on proxy runtimes",
                    DiagnosticSeverity.INFO,
                    context -> backendRelayOutcome(backendRelaySupplier)
            ));

            // Both network checks share one suite and one outcome method. The EndpointKind
            // argument selects the config field, and it supplies the id put into the result, so
            // the enum's ids must equal the ids registered here.
            registry.register(new BaseCheck(
                    "leavepulse.network.api_endpoint",
                    "leavepulse.network",
                    "Configured LeavePulse API endpoint resolves DNS and accepts TCP connections",
                    DiagnosticSeverity.WARNING,
                    context -> endpointConnectivityOutcome(serviceSupplier, EndpointKind.API)
            ));

            registry.register(new BaseCheck(
                    "leavepulse.network.gateway_endpoint",
                    "leavepulse.network",
                    "Configured gateway WebSocket endpoint resolves DNS and accepts TCP connections",
                    DiagnosticSeverity.WARNING,
                    context -> endpointConnectivityOutcome(serviceSupplier, EndpointKind.GATEWAY)
            ));
        };
    }

    /**
     * Delegates to the library with the fixed label "diagnostics". The label is the only
     * LeavePulse-specific input to the subcommand.
     */
    public static <S> SubCommandSpec<S> createDiagnosticsSubCommand(LoggerCore logger,
                                                                    Supplier<DiagnosticsService> serviceSupplier) {
        return DiagnosticsCommandSupport.createDiagnosticsSubCommand("diagnostics", logger, serviceSupplier);
    }

    /**
     * Same delegation as the single-command variant, using the same "diagnostics" label, but it
     * yields a list of subcommand specs.
     */
    public static <S> List<SubCommandSpec<S>> createDiagnosticsSubCommands(LoggerCore logger,
                                                                           Supplier<DiagnosticsService> serviceSupplier) {
        return DiagnosticsCommandSupport.createDiagnosticsSubCommands("diagnostics", logger, serviceSupplier);
    }

    /**
     * Passes through to the library so the argument types used by the diagnostics subcommands can
     * be parsed by the caller's command framework.
     */
    public static void registerTypeParsers(TypeParserRegistry<?> registry) {
        DiagnosticsCommandSupport.registerTypeParsers(registry);
    }

    /**
     * Returns fail when the service is missing. Otherwise it gathers config, status and
     * environment details and returns warn when reporting is disabled, or ok when it is enabled.
     * Example: a service whose getConfig() returns null gives enabled=false, no serverId/projectId
     * keys, and a warn result.
     */
    private static DiagnosticResult serviceOutcome(Supplier<LeavePulseService> serviceSupplier) {
        LeavePulseService service = serviceSupplier != null ? serviceSupplier.get() : null;
        if (service == null) {
            return DiagnosticResult.fail(
                    "leavepulse.service.present",
                    "leavepulse",
                    DiagnosticSeverity.CRITICAL,
                    "LeavePulse service is not initialized",
                    Map.of(),
                    null
            );
        }

        VerifiedConfig config = service.getConfig();
        LeavePulseService.StatusSnapshot statusSnapshot = service.statusSnapshot();
        EnvironmentDescriptor environmentDescriptor = service.getEnvironmentDescriptor();
        // The map is built in insertion order and frozen with Map.copyOf when returned. Map.copyOf
        // throws NullPointerException for a null value, so every value put into it must be
        // non-null.
        LinkedHashMap<String, Object> details = new LinkedHashMap<>();
        // A missing config counts as disabled, so the check cannot report ok without a loaded
        // config.
        boolean disabled = config == null || !config.isEnabled();
        details.put("enabled", !disabled);
        if (config != null) {
            details.put("serverId", config.getServerId());
            details.put("projectId", config.getProjectId());
            details.put("environmentId", config.getEnvironmentId());
            details.put("gatewayConfigured", config.isGatewayConfigured());
            details.put("gatewayWsUrlConfigured", config.hasGatewayWsUrl());
            details.put("gatewayTokenConfigured", config.hasGatewayToken());
        }
        // These presence flags are recorded even when the config is null, so the output still
        // shows which clients exist.
        details.put("gatewayClientPresent", service.getGatewayClient() != null);
        details.put("serverClientPresent", service.getServerClient() != null);
        details.put("monitoringClientPresent", service.getMonitoringClient() != null);
        if (statusSnapshot != null) {
            details.put("lastSend", statusSnapshot.getLastSend());
            details.put("transport", statusSnapshot.getTransport());
            details.put("websocket", statusSnapshot.getWs());
            // The error is added only when non-blank, so an absent lastError key means the
            // snapshot held no error text.
            if (statusSnapshot.getError() != null && !statusSnapshot.getError().isBlank()) {
                details.put("lastError", statusSnapshot.getError());
            }
        }
        if (environmentDescriptor != null) {
            details.put("environmentKind", environmentDescriptor.environmentKind());
            details.put("serverRole", environmentDescriptor.serverRole());
            details.put("topologyFamily", environmentDescriptor.topologyFamily());
            details.put("editionSurface", environmentDescriptor.editionSurface());
            details.put("identityMode", environmentDescriptor.identityMode());
        }

        // A disabled service yields warn while the check's severity stays CRITICAL. The library
        // decides how the pair is shown.
        if (disabled) {
            return DiagnosticResult.warn(
                    "leavepulse.service.present",
                    "leavepulse",
                    DiagnosticSeverity.CRITICAL,
                    "LeavePulse service is initialized, but reporting is disabled in config",
                    Map.copyOf(details)
            );
        }
        return DiagnosticResult.ok(
                "leavepulse.service.present",
                "leavepulse",
                DiagnosticSeverity.CRITICAL,
                "LeavePulse service is initialized",
                Map.copyOf(details)
        );
    }

    /**
     * The outcomes are tested in a fixed order and the first unmet one decides the result: not
     * configured, then gateway not ready, then enforcement disabled. Example: configured, gateway
     * not ready and enforcement off together report the gateway-not-ready message.
     */
    private static DiagnosticResult whitelistOutcome(Supplier<WhitelistService> whitelistServiceSupplier) {
        WhitelistService whitelistService = whitelistServiceSupplier != null ? whitelistServiceSupplier.get() : null;
        if (whitelistService == null) {
            // A missing service is skipped rather than failed, because this runtime may not run
            // the whitelist at all.
            return DiagnosticResult.skipped(
                    "leavepulse.whitelist.service",
                    "leavepulse.whitelist",
                    DiagnosticSeverity.WARNING,
                    "Whitelist service is not initialized for this runtime",
                    Map.of()
            );
        }

        // The snapshot is dereferenced without a null check, so diagnosticsSnapshot() must not
        // return null.
        WhitelistService.DiagnosticsSnapshot snapshot = whitelistService.diagnosticsSnapshot();
        // The details come back already immutable and are passed to every branch unchanged,
        // including the missingRequirements and actionHint keys built by whitelistDetails.
        Map<String, Object> details = whitelistDetails(snapshot);
        if (!snapshot.configured()) {
            return DiagnosticResult.warn(
                    "leavepulse.whitelist.service",
                    "leavepulse.whitelist",
                    DiagnosticSeverity.WARNING,
                    "Whitelist service is initialized, but it is not configured for this runtime",
                    details
            );
        }
        if (!snapshot.gatewayReady()) {
            return DiagnosticResult.warn(
                    "leavepulse.whitelist.service",
                    "leavepulse.whitelist",
                    DiagnosticSeverity.WARNING,
                    "Whitelist service is configured, but gateway is not ready; local enforcement is fail-open",
                    details
            );
        }
        if (!snapshot.enabled()) {
            return DiagnosticResult.warn(
                    "leavepulse.whitelist.service",
                    "leavepulse.whitelist",
                    DiagnosticSeverity.WARNING,
                    "Whitelist service is configured, but backend whitelist enforcement is currently disabled",
                    details
            );
        }
        return DiagnosticResult.ok(
                "leavepulse.whitelist.service",
                "leavepulse.whitelist",
                DiagnosticSeverity.WARNING,
                "Whitelist service is initialized and enforcement state is loaded",
                details
        );
    }

    /**
     * The ws URL is checked first, then the token, then the client object, then the client's own
     * ready/running state. Missing configuration gives skipped, while configuration present
     * without a client gives fail.
     */
    private static DiagnosticResult gatewayClientOutcome(Supplier<LeavePulseService> serviceSupplier) {
        LeavePulseService service = serviceSupplier != null ? serviceSupplier.get() : null;
        if (service == null) {
            return DiagnosticResult.fail(
                    "leavepulse.gateway.client",
                    "leavepulse.gateway",
                    DiagnosticSeverity.WARNING,
                    "LeavePulse service is not initialized",
                    Map.of(),
                    null
            );
        }

        VerifiedConfig config = service.getConfig();
        LinkedHashMap<String, Object> details = new LinkedHashMap<>();
        // All three flags fall back to false when the config is null, so a null config follows the
        // ws-URL-missing branch.
        boolean wsUrlConfigured = config != null && config.hasGatewayWsUrl();
        boolean tokenConfigured = config != null && config.hasGatewayToken();
        // A server id counts as configured only when it is strictly positive, so 0 or a negative
        // id is reported as missing.
        boolean serverIdConfigured = config != null && config.getServerId() > 0L;
        // Here the gateway counts as configured only when both the URL and the token are present.
        // This flag is computed locally instead of being read from config.isGatewayConfigured().
        boolean gatewayConfigured = wsUrlConfigured && tokenConfigured;
        details.put("gatewayConfigured", gatewayConfigured);
        details.put("wsUrlConfigured", wsUrlConfigured);
        details.put("tokenConfigured", tokenConfigured);
        if (config != null) {
            details.put("serverId", config.getServerId());
        }
        details.put("serverIdConfigured", serverIdConfigured);

        LeavePulseService.StatusSnapshot statusSnapshot = service.statusSnapshot();
        if (statusSnapshot != null) {
            details.put("transport", statusSnapshot.getTransport());
            details.put("websocket", statusSnapshot.getWs());
            if (statusSnapshot.getError() != null && !statusSnapshot.getError().isBlank()) {
                details.put("lastSendError", statusSnapshot.getError());
            }
        }

        // The hint is built with serverId=true and token=true on purpose, so it names only the
        // URL. It produces "Configure gateway.ws_url to enable gateway transport." even if the
        // token or server id is also missing.
        if (!wsUrlConfigured) {
            details.put("missingRequirements", List.of("gateway.ws_url"));
            details.put("actionHint", buildMissingConfigHint(
                    "gateway transport",
                    true,
                    false,
                    true
            ));
            return DiagnosticResult.skipped(
                    "leavepulse.gateway.client",
                    "leavepulse.gateway",
                    DiagnosticSeverity.WARNING,
                    "Gateway WebSocket URL is not configured for this runtime",
                    Map.copyOf(details)
            );
        }
        // With the URL known to be present, the hint is built with wsUrl=true, so it lists only
        // the token and, when absent, server_id. Example: serverId 0 gives missingRequirements
        // [gateway.token, server_id] and the hint "Configure server_id, gateway.token to enable
        // gateway transport.", where the hint's order comes from buildMissingConfigHint.
        if (!tokenConfigured) {
            List<String> missingRequirements = new ArrayList<>();
            missingRequirements.add("gateway.token");
            if (!serverIdConfigured) {
                missingRequirements.add("server_id");
            }
            details.put("missingRequirements", List.copyOf(missingRequirements));
            details.put("actionHint", buildMissingConfigHint(
                    "gateway transport",
                    serverIdConfigured,
                    true,
                    false
            ));
            return DiagnosticResult.skipped(
                    "leavepulse.gateway.client",
                    "leavepulse.gateway",
                    DiagnosticSeverity.WARNING,
                    "Gateway WebSocket URL is configured, but gateway token is not configured",
                    Map.copyOf(details)
            );
        }

        // At this point the URL and token are both configured, so a missing client means startup
        // did not create it. That is reported as fail rather than skipped.
        GatewayWebSocketClient gatewayClient = service.getGatewayClient();
        if (gatewayClient == null) {
            return DiagnosticResult.fail(
                    "leavepulse.gateway.client",
                    "leavepulse.gateway",
                    DiagnosticSeverity.WARNING,
                    "Gateway transport is configured, but the gateway client is not initialized",
                    Map.copyOf(details),
                    null
            );
        }

        GatewayWebSocketClient.DiagnosticsSnapshot gatewaySnapshot = gatewayClient.diagnosticsSnapshot();
        // gatewayDetails reuses the keys tokenConfigured, wsUrlConfigured and serverId, so the
        // client's own values replace the config-derived values put earlier.
        details.putAll(gatewayDetails(gatewaySnapshot));
        // The checks run ready first, then running, so a client that is ready is reported ok
        // whatever its other flags are. A client that is running but not ready gets the final
        // warn.
        if (gatewaySnapshot.ready()) {
            return DiagnosticResult.ok(
                    "leavepulse.gateway.client",
                    "leavepulse.gateway",
                    DiagnosticSeverity.WARNING,
                    "Gateway client is ready",
                    Map.copyOf(details)
            );
        }
        if (!gatewaySnapshot.running()) {
            return DiagnosticResult.warn(
                    "leavepulse.gateway.client",
                    "leavepulse.gateway",
                    DiagnosticSeverity.WARNING,
                    "Gateway client exists, but it is not running",
                    Map.copyOf(details)
            );
        }
        return DiagnosticResult.warn(
                "leavepulse.gateway.client",
                "leavepulse.gateway",
                DiagnosticSeverity.WARNING,
                "Gateway client is running, but the session is not ready yet",
                Map.copyOf(details)
        );
    }

    /**
     * The branches are tested in order: token missing is skipped; a token that is not JWT-like,
     * has invalid claims, has a server-id mismatch or fails an attempted signature check is fail;
     * a token with no configured server id is warn; everything else is ok. Example: a valid,
     * verified token with config.server_id = 0 skips the mismatch branch and ends in the warn
     * branch.
     */
    private static DiagnosticResult gatewayTokenOutcome(Supplier<LeavePulseService> serviceSupplier) {
        LeavePulseService service = serviceSupplier != null ? serviceSupplier.get() : null;
        if (service == null) {
            return DiagnosticResult.fail(
                    "leavepulse.gateway.token",
                    "leavepulse.gateway",
                    DiagnosticSeverity.WARNING,
                    "LeavePulse service is not initialized",
                    Map.of(),
                    null
            );
        }

        VerifiedConfig config = service.getConfig();
        LinkedHashMap<String, Object> details = new LinkedHashMap<>();
        details.put("wsUrlConfigured", config != null && config.hasGatewayWsUrl());
        details.put("tokenConfigured", config != null && config.hasGatewayToken());
        // A null config reports serverId 0 and serverIdConfigured false instead of omitting the
        // keys.
        details.put("serverId", config != null ? config.getServerId() : 0L);
        details.put("serverIdConfigured", config != null && config.getServerId() > 0L);

        // The service receives the same 2500 ms limit used by the TCP probes. The returned
        // snapshot is used without a null check.
        LeavePulseService.GatewayTokenDiagnosticsSnapshot snapshot =
                service.gatewayTokenDiagnosticsSnapshot(NETWORK_PROBE_TIMEOUT_MS);
        // The token detail keys, such as configuredServerId and claimedServerId, use different
        // names from the config keys above, so nothing here is overwritten.
        details.putAll(gatewayTokenDetails(snapshot));

        if (!snapshot.tokenConfigured()) {
            details.put("missingRequirements", List.of("gateway.token"));
            details.put("actionHint", "Run /leavepulse connect with a valid link code or set gateway.token manually.");
            return DiagnosticResult.skipped(
                    "leavepulse.gateway.token",
                    "leavepulse.gateway",
                    DiagnosticSeverity.WARNING,
                    "Gateway token is not configured",
                    Map.copyOf(details)
            );
        }
        if (!snapshot.jwtLike()) {
            details.put("actionHint", "Replace gateway.token with the JWT returned by LeavePulse link flow.");
            return DiagnosticResult.fail(
                    "leavepulse.gateway.token",
                    "leavepulse.gateway",
                    DiagnosticSeverity.WARNING,
                    "Gateway token is malformed",
                    Map.copyOf(details),
                    null
            );
        }
        // The validation error is joined into the message as is. If the snapshot holds null there,
        // string concatenation shows "null".
        if (!snapshot.claimsValid()) {
            details.put("actionHint", "Replace gateway.token with a fresh ws_access token from LeavePulse.");
            return DiagnosticResult.fail(
                    "leavepulse.gateway.token",
                    "leavepulse.gateway",
                    DiagnosticSeverity.WARNING,
                    "Gateway token claims are invalid: " + snapshot.localValidationError(),
                    Map.copyOf(details),
                    null
            );
        }
        // A mismatch counts only when config has a server id. Without one, this branch is bypassed
        // and the missing id is reported later as a warn.
        if (snapshot.configuredServerIdPresent() && !snapshot.serverIdMatchesConfig()) {
            details.put("actionHint", "Re-link this server so config.server_id matches the token claim.");
            return DiagnosticResult.fail(
                    "leavepulse.gateway.token",
                    "leavepulse.gateway",
                    DiagnosticSeverity.WARNING,
                    "Gateway token server_id does not match config.server_id",
                    Map.copyOf(details),
                    null
            );
        }
        // Signature failure matters only when verification was attempted. A token that was never
        // signature-checked passes this step and can still reach ok.
        if (snapshot.signatureVerificationAttempted() && !snapshot.signatureVerified()) {
            details.put("actionHint", "Check api.backend.example reachability and refresh the gateway token if the signature cannot be verified.");
            return DiagnosticResult.fail(
                    "leavepulse.gateway.token",
                    "leavepulse.gateway",
                    DiagnosticSeverity.WARNING,
                    "Gateway token signature verification failed: " + snapshot.signatureVerificationError(),
                    Map.copyOf(details),
                    null
            );
        }
        // This runs after all validity branches, so reaching it means the token passed every check
        // and only the server id is missing from config.
        if (!snapshot.configuredServerIdPresent()) {
            details.put("actionHint", "Persist the linked server_id in config so whitelist, metrics, and verification features can fully activate.");
            return DiagnosticResult.warn(
                    "leavepulse.gateway.token",
                    "leavepulse.gateway",
                    DiagnosticSeverity.WARNING,
                    "Gateway token is valid, but config.server_id is not populated yet",
                    Map.copyOf(details)
            );
        }

        return DiagnosticResult.ok(
                "leavepulse.gateway.token",
                "leavepulse.gateway",
                DiagnosticSeverity.WARNING,
                "Gateway token is valid and matches the configured runtime",
                Map.copyOf(details)
        );
    }

    /**
     * A missing key pair is fail. Missing server, project or environment ids are warn, and so is
     * an unassigned active key id. Only when none of these apply is the result ok. The key pair is
     * checked first, because without it the enrollment state does not matter.
     */
    private static DiagnosticResult verificationEnvironmentOutcome(Supplier<LeavePulseService> serviceSupplier) {
        LeavePulseService service = serviceSupplier != null ? serviceSupplier.get() : null;
        if (service == null) {
            return DiagnosticResult.fail(
                    "leavepulse.verification.environment",
                    "leavepulse.verification",
                    DiagnosticSeverity.WARNING,
                    "LeavePulse service is not initialized",
                    Map.of(),
                    null
            );
        }

        // Both the snapshot and its keyStore() are dereferenced directly, so neither may be null.
        LeavePulseService.VerificationEnvironmentDiagnosticsSnapshot snapshot = service.verificationEnvironmentDiagnosticsSnapshot();
        // The immutable map from verificationEnvironmentDetails is copied into a LinkedHashMap, so
        // this method can add missingRequirements and actionHint.
        LinkedHashMap<String, Object> details = new LinkedHashMap<>(verificationEnvironmentDetails(snapshot));
        if (!snapshot.keyStore().keyPairAvailable()) {
            details.put("missingRequirements", List.of("environment keypair"));
            details.put("actionHint", "Check plugin data directory permissions and regenerate the verification environment keypair.");
            return DiagnosticResult.fail(
                    "leavepulse.verification.environment",
                    "leavepulse.verification",
                    DiagnosticSeverity.WARNING,
                    "Verification environment keypair is not available",
                    Map.copyOf(details),
                    null
            );
        }

        // All missing ids are collected together, so one run lists every gap instead of stopping
        // at the first.
        List<String> missingRequirements = new ArrayList<>();
        if (!snapshot.serverIdConfigured()) {
            missingRequirements.add("server_id");
        }
        if (!snapshot.projectIdConfigured()) {
            missingRequirements.add("project_id");
        }
        if (!snapshot.environmentIdConfigured()) {
            missingRequirements.add("environment_id");
        }
        if (!missingRequirements.isEmpty()) {
            details.put("missingRequirements", List.copyOf(missingRequirements));
            // The hint depends only on the server id. Example: server_id set but project_id
            // missing gives missingRequirements [project_id] and the enroll hint. A missing
            // server_id always gives the connect-then-enroll hint, whatever else is missing.
            details.put("actionHint", !snapshot.serverIdConfigured()
                    ? "Run /leavepulse connect with a valid link code, then rerun /leavepulse enroll if needed."
                    : "Run /leavepulse enroll to finish verification environment enrollment.");
            return DiagnosticResult.warn(
                    "leavepulse.verification.environment",
                    "leavepulse.verification",
                    DiagnosticSeverity.WARNING,
                    "Verification environment is not fully enrolled",
                    Map.copyOf(details)
            );
        }
        // This is checked only when all three ids are present, so an unassigned active key id
        // never hides a missing id.
        if (!snapshot.activeKeyIdConfigured()) {
            details.put("actionHint", "Re-run /leavepulse enroll if proof verification complains about the active signing key.");
            return DiagnosticResult.warn(
                    "leavepulse.verification.environment",
                    "leavepulse.verification",
                    DiagnosticSeverity.WARNING,
                    "Verification environment is enrolled, but active_key_id is not assigned",
                    Map.copyOf(details)
            );
        }

        return DiagnosticResult.ok(
                "leavepulse.verification.environment",
                "leavepulse.verification",
                DiagnosticSeverity.WARNING,
                "Verification environment is enrolled and ready for proof signing",
                Map.copyOf(details)
        );
    }

    /**
     * A present service is always ok, even when isEnabled() is false. The enabled flag appears
     * only in the details.
     */
    private static DiagnosticResult gameAuthOutcome(Supplier<GameAuthService> gameAuthServiceSupplier) {
        GameAuthService gameAuthService = gameAuthServiceSupplier != null ? gameAuthServiceSupplier.get() : null;
        if (gameAuthService == null) {
            return DiagnosticResult.skipped(
                    "leavepulse.auth.service",
                    "leavepulse.auth",
                    DiagnosticSeverity.INFO,
                    "Game auth service is not initialized for this runtime",
                    Map.of()
            );
        }
        return DiagnosticResult.ok(
                "leavepulse.auth.service",
                "leavepulse.auth",
                DiagnosticSeverity.INFO,
                "Game auth service is initialized",
                Map.of("enabled", gameAuthService.isEnabled())
        );
    }

    /**
     * Unlike the whitelist, auth and relay checks, an absent controller is fail rather than
     * skipped, so the controller is expected on every runtime.
     */
    private static DiagnosticResult maintenanceOutcome(Supplier<MaintenanceController> maintenanceControllerSupplier) {
        MaintenanceController maintenanceController = maintenanceControllerSupplier != null ? maintenanceControllerSupplier.get() : null;
        if (maintenanceController == null) {
            return DiagnosticResult.fail(
                    "leavepulse.maintenance.controller",
                    "leavepulse.maintenance",
                    DiagnosticSeverity.WARNING,
                    "Maintenance controller is not initialized",
                    Map.of(),
                    null
            );
        }
        return DiagnosticResult.ok(
                "leavepulse.maintenance.controller",
                "leavepulse.maintenance",
                DiagnosticSeverity.WARNING,
                "Maintenance controller is initialized",
                Map.of()
        );
    }

    /**
     * When a relay is present, the result reports the relay's runtime class name and its
     * mappedCount(). The check never inspects relay health beyond that.
     */
    private static DiagnosticResult backendRelayOutcome(Supplier<BackendRelay> backendRelaySupplier) {
        BackendRelay backendRelay = backendRelaySupplier != null ? backendRelaySupplier.get() : null;
        if (backendRelay == null) {
            return DiagnosticResult.skipped(
                    "leavepulse.backend_relay",
                    "leavepulse.relay",
                    DiagnosticSeverity.INFO,
                    "Backend relay is not active for this runtime",
                    Map.of()
            );
        }
        return DiagnosticResult.ok(
                "leavepulse.backend_relay",
                "leavepulse.relay",
                DiagnosticSeverity.INFO,
                "Backend relay is active",
                Map.of(
                        "relayClass", backendRelay.getClass().getName(),
                        "mappedBackends", backendRelay.mappedCount()
                )
        );
    }

    /**
     * The service must exist (fail if not) and the endpoint must be configured (skipped if not).
     * Then a probe runs, and a probe that cannot connect gives warn, never fail.
     */
    private static DiagnosticResult endpointConnectivityOutcome(Supplier<LeavePulseService> serviceSupplier,
                                                                EndpointKind endpointKind) {
        LeavePulseService service = serviceSupplier != null ? serviceSupplier.get() : null;
        // The id comes from the enum so that both network checks share this one method but report
        // under their own registered ids.
        String checkId = endpointKind.checkId();
        if (service == null) {
            return DiagnosticResult.fail(
                    checkId,
                    "leavepulse.network",
                    DiagnosticSeverity.WARNING,
                    "LeavePulse service is not initialized",
                    Map.of(),
                    null
            );
        }

        VerifiedConfig config = service.getConfig();
        EndpointTarget target = resolveEndpointTarget(config, endpointKind);
        // The skipped result carries the target's own message and details, which say which
        // endpoint kind was unconfigured and record its url, empty when unset.
        if (!target.configured()) {
            return DiagnosticResult.skipped(
                    checkId,
                    "leavepulse.network",
                    DiagnosticSeverity.WARNING,
                    target.skipMessage(),
                    target.details()
            );
        }

        // This call blocks the caller for the DNS lookup and for up to the timeout per resolved
        // address.
        EndpointProbe endpointProbe = probeEndpoint(target.url(), NETWORK_PROBE_TIMEOUT_MS);
        // The target details go in first and the probe details are merged over them. The one key
        // they share is url, set only when the probe hits an exception, and it holds the same raw
        // URL.
        LinkedHashMap<String, Object> details = new LinkedHashMap<>(target.details());
        details.putAll(endpointProbe.details());
        if (endpointProbe.reachable()) {
            return DiagnosticResult.ok(
                    checkId,
                    "leavepulse.network",
                    DiagnosticSeverity.WARNING,
                    "TCP connectivity to the configured endpoint succeeded",
                    Map.copyOf(details)
            );
        }
        // The message is the probe's own message, so it says whether the URL was empty, unparsable
        // or unresolved, or whether the TCP connect failed.
        return DiagnosticResult.warn(
                checkId,
                "leavepulse.network",
                DiagnosticSeverity.WARNING,
                endpointProbe.message(),
                Map.copyOf(details)
        );
    }

    /**
     * Picks the URL and the configured flag for the given endpoint kind, and builds the detail map
     * used both in the skipped result and as the base of the probe details.
     */
    private static EndpointTarget resolveEndpointTarget(VerifiedConfig config, EndpointKind endpointKind) {
        LinkedHashMap<String, Object> details = new LinkedHashMap<>();
        if (config == null) {
            details.put("configured", false);
            // With no config the URL is empty and configured is false, so the caller returns
            // skipped without probing.
            return new EndpointTarget("", false, "LeavePulse config is not loaded", Map.copyOf(details));
        }

        return switch (endpointKind) {
            case API -> {
                // The API URL comes from the ingest section. A null ingest section counts as an
                // empty URL.
                String apiBaseUrl = config.getIngest() != null ? config.getIngest().getBaseUrl() : "";
                details.put("configured", apiBaseUrl != null && !apiBaseUrl.isBlank());
                details.put("endpoint", "api");
                // A null URL is stored as "" because the map is frozen with Map.copyOf, which
                // rejects null values.
                details.put("url", apiBaseUrl != null ? apiBaseUrl : "");
                yield new EndpointTarget(
                        apiBaseUrl,
                        apiBaseUrl != null && !apiBaseUrl.isBlank(),
                        "LeavePulse API base URL is not configured",
                        Map.copyOf(details)
                );
            }
            case GATEWAY -> {
                // For the gateway, configured comes from config.hasGatewayWsUrl() rather than from
                // inspecting the string. The token flag is recorded only for information and does
                // not block the probe.
                boolean configured = config.hasGatewayWsUrl();
                boolean tokenConfigured = config.hasGatewayToken();
                String gatewayWsUrl = config.getGateway() != null ? config.getGateway().getWsUrl() : "";
                details.put("configured", configured);
                details.put("endpoint", "gateway");
                details.put("url", gatewayWsUrl != null ? gatewayWsUrl : "");
                details.put("tokenConfigured", tokenConfigured);
                yield new EndpointTarget(
                        gatewayWsUrl,
                        configured,
                        "Gateway WebSocket URL is not configured",
                        Map.copyOf(details)
                );
            }
        };
    }

    private static EndpointProbe probeEndpoint(String rawUrl, long timeoutMillis) {
        if (rawUrl == null || rawUrl.isBlank()) {
            return new EndpointProbe(false, "Endpoint URL is empty", Map.of());
        }
        try {
            // The URL is trimmed before parsing. URI.create throws IllegalArgumentException on bad
            // syntax, and the outer catch turns that into an "Endpoint probe failed" result.
            URI uri = URI.create(rawUrl.trim());
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
            // getHost() is null for URIs without a server authority. Example: "localhost:8080"
            // parses with scheme "localhost" and no host, so it fails the host check below.
            String host = uri.getHost();
            // URI.getPort() returns -1 when the URL gives no port, which triggers the scheme
            // default. An explicit port of 0 is also replaced by the default.
            int port = uri.getPort() > 0 ? uri.getPort() : defaultPort(scheme);
            LinkedHashMap<String, Object> details = new LinkedHashMap<>();
            details.put("scheme", scheme);
            details.put("host", host != null ? host : "");
            details.put("port", port);
            details.put("timeoutMillis", timeoutMillis);

            if (host == null || host.isBlank() || port <= 0) {
                return new EndpointProbe(false, "Endpoint URL is missing a valid host or port", Map.copyOf(details));
            }

            // An unknown host makes getAllByName throw. The outer catch then reports only the url,
            // and the scheme/host/port details built above are lost.
            InetAddress[] addresses = InetAddress.getAllByName(host);
            details.put("resolvedAddresses", Arrays.stream(addresses)
                    .map(InetAddress::getHostAddress)
                    .toList());
            // The duration covers all connect attempts, not only the last one.
            long startedAt = System.nanoTime();
            Exception lastFailure = null;
            // Try each resolved address until one accepts a TCP connection.
            for (InetAddress address : addresses) {
                try (Socket socket = new Socket()) {
                    // Math.toIntExact throws ArithmeticException for a timeout above
                    // Integer.MAX_VALUE. That would be caught below and recorded like a failed
                    // connect. The current 2500 ms fits.
                    socket.connect(new InetSocketAddress(address, port), Math.toIntExact(timeoutMillis));
                    // The first address that connects ends the probe. The remaining addresses are
                    // not tried, and the socket is closed by try-with-resources.
                    details.put("connectedAddress", address.getHostAddress());
                    details.put("durationMillis", Duration.ofNanos(System.nanoTime() - startedAt).toMillis());
                    return new EndpointProbe(true, "Endpoint is reachable", Map.copyOf(details));
                } catch (Exception exception) {
                    // Only the most recent failure is kept, so with several addresses the reported
                    // error is the one from the last address tried.
                    lastFailure = exception;
                }
            }
            // The error key is added only when the last exception has a non-blank message, so some
            // failed probes have no error detail.
            if (lastFailure != null && lastFailure.getMessage() != null && !lastFailure.getMessage().isBlank()) {
                details.put("error", lastFailure.getMessage());
            }
            details.put("durationMillis", Duration.ofNanos(System.nanoTime() - startedAt).toMillis());
            return new EndpointProbe(false, "TCP connect to the configured endpoint failed", Map.copyOf(details));
        } catch (Exception exception) {
            return new EndpointProbe(false, "Endpoint probe failed: " + exception.getMessage(), Map.of("url", rawUrl));
        }
    }

    /**
     * Maps http and ws to 80 and https and wss to 443, ignoring case. Any other scheme, including
     * an empty one, gives -1, which probeEndpoint rejects as an invalid port.
     */
    private static int defaultPort(String scheme) {
        if ("http".equalsIgnoreCase(scheme) || "ws".equalsIgnoreCase(scheme)) {
            return 80;
        }
        if ("https".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme)) {
            return 443;
        }
        return -1;
    }

    /**
     * Flattens the whitelist snapshot into detail keys and adds diagnosis hints. Optional
     * timestamps and failure text are included only when non-blank.
     */
    private static Map<String, Object> whitelistDetails(WhitelistService.DiagnosticsSnapshot snapshot) {
        LinkedHashMap<String, Object> details = new LinkedHashMap<>();
        details.put("configured", snapshot.configured());
        details.put("gatewayClientPresent", snapshot.gatewayClientPresent());
        details.put("gatewayReady", snapshot.gatewayReady());
        details.put("serverId", snapshot.serverId());
        details.put("serverIdConfigured", snapshot.serverIdConfigured());
        details.put("gatewayWsUrlConfigured", snapshot.gatewayWsUrlConfigured());
        details.put("gatewayTokenConfigured", snapshot.gatewayTokenConfigured());
        details.put("enabled", snapshot.enabled());
        details.put("enforcementMode", snapshot.enforcementMode());
        details.put("restrictChat", snapshot.restrictChat());
        details.put("scopeType", snapshot.scopeType());
        details.put("bindingServerId", snapshot.bindingServerId());
        details.put("formFieldCount", snapshot.formFieldCount());
        details.put("allowedUuidCount", snapshot.allowedUuidCount());
        details.put("allowedNameCount", snapshot.allowedNameCount());
        details.put("pendingVerificationUuidCount", snapshot.pendingVerificationUuidCount());
        details.put("pendingVerificationNameCount", snapshot.pendingVerificationNameCount());
        details.put("pendingApplicationCount", snapshot.pendingApplicationCount());
        details.put("knownApplicationCount", snapshot.knownApplicationCount());
        details.put("refreshScheduled", snapshot.refreshScheduled());
        details.put("bootstrapRetryScheduled", snapshot.bootstrapRetryScheduled());
        details.put("lifecycleGeneration", snapshot.lifecycleGeneration());
        if (snapshot.lastSuccessfulRefreshAt() != null && !snapshot.lastSuccessfulRefreshAt().isBlank()) {
            details.put("lastSuccessfulRefreshAt", snapshot.lastSuccessfulRefreshAt());
        }
        if (snapshot.lastRefreshFailure() != null && !snapshot.lastRefreshFailure().isBlank()) {
            details.put("lastRefreshFailure", snapshot.lastRefreshFailure());
        }

        // Missing config items take priority. The gateway-not-ready hint is added only when all
        // three items are configured, so at most one actionHint is ever set.
        List<String> missingRequirements = new ArrayList<>();
        if (!snapshot.serverIdConfigured()) {
            missingRequirements.add("server_id");
        }
        if (!snapshot.gatewayWsUrlConfigured()) {
            missingRequirements.add("gateway.ws_url");
        }
        if (!snapshot.gatewayTokenConfigured()) {
            missingRequirements.add("gateway.token");
        }
        if (!missingRequirements.isEmpty()) {
            details.put("missingRequirements", List.copyOf(missingRequirements));
            // The flags are passed straight through, so the hint lists the same items as
            // missingRequirements, in the same order.
            details.put("actionHint", buildMissingConfigHint(
                    "whitelist sync",
                    snapshot.serverIdConfigured(),
                    snapshot.gatewayWsUrlConfigured(),
                    snapshot.gatewayTokenConfigured()
            ));
        } else if (!snapshot.gatewayReady()) {
            details.put("actionHint", "Wait for the gateway session to become ready, then rerun diagnostics or verify the gateway token and connectivity.");
        }
        return Map.copyOf(details);
    }

    /**
     * Copies every gateway client snapshot field into an immutable map under matching names. The
     * caller merges it over config-derived values that use the same keys.
     */
    private static Map<String, Object> gatewayDetails(GatewayWebSocketClient.DiagnosticsSnapshot snapshot) {
        LinkedHashMap<String, Object> details = new LinkedHashMap<>();
        details.put("running", snapshot.running());
        details.put("ready", snapshot.ready());
        details.put("socketConnected", snapshot.socketConnected());
        details.put("tokenConfigured", snapshot.tokenConfigured());
        details.put("wsUrlConfigured", snapshot.wsUrlConfigured());
        details.put("sessionIdPresent", snapshot.sessionIdPresent());
        details.put("resumeSupported", snapshot.resumeSupported());
        details.put("reconnectAttempts", snapshot.reconnectAttempts());
        details.put("heartbeatIntervalMs", snapshot.heartbeatIntervalMs());
        details.put("sequence", snapshot.sequence());
        details.put("pendingRequestCount", snapshot.pendingRequestCount());
        details.put("pendingRequestTypes", snapshot.pendingRequestTypes());
        details.put("readyWaiterCount", snapshot.readyWaiterCount());
        details.put("heartbeatScheduled", snapshot.heartbeatScheduled());
        details.put("reconnectScheduled", snapshot.reconnectScheduled());
        details.put("stableReadyCheckScheduled", snapshot.stableReadyCheckScheduled());
        details.put("pluginVersion", snapshot.pluginVersion());
        details.put("pluginPlatform", snapshot.pluginPlatform());
        details.put("pluginProtocolGeneration", snapshot.pluginProtocolGeneration());
        details.put("serverId", snapshot.serverId());
        details.put("statusLine", snapshot.statusLine());
        return Map.copyOf(details);
    }

    /**
     * Copies the token snapshot fields into an immutable map. The two error texts are added only
     * when non-blank, so their absence means no error was recorded.
     */
    private static Map<String, Object> gatewayTokenDetails(LeavePulseService.GatewayTokenDiagnosticsSnapshot snapshot) {
        LinkedHashMap<String, Object> details = new LinkedHashMap<>();
        details.put("jwtLike", snapshot.jwtLike());
        details.put("algorithm", snapshot.algorithm());
        details.put("kid", snapshot.kid());
        details.put("tokenType", snapshot.tokenType());
        details.put("issuer", snapshot.issuer());
        details.put("audience", snapshot.audience());
        details.put("expiresAt", snapshot.expiresAt());
        details.put("issuedAt", snapshot.issuedAt());
        details.put("notBefore", snapshot.notBefore());
        details.put("claimedServerId", snapshot.claimedServerId());
        details.put("configuredServerId", snapshot.configuredServerId());
        details.put("configuredServerIdPresent", snapshot.configuredServerIdPresent());
        details.put("serverIdMatchesConfig", snapshot.serverIdMatchesConfig());
        details.put("claimsValid", snapshot.claimsValid());
        if (snapshot.localValidationError() != null && !snapshot.localValidationError().isBlank()) {
            details.put("localValidationError", snapshot.localValidationError());
        }
        details.put("signatureVerificationAttempted", snapshot.signatureVerificationAttempted());
        details.put("signatureVerified", snapshot.signatureVerified());
        if (snapshot.signatureVerificationError() != null && !snapshot.signatureVerificationError().isBlank()) {
            details.put("signatureVerificationError", snapshot.signatureVerificationError());
        }
        details.put("tokenFingerprint", snapshot.tokenFingerprint());
        return Map.copyOf(details);
    }

    /**
     * Flattens the verification snapshot, including its key store fields, into an immutable map.
     * The public key fingerprint is added only when non-blank.
     */
    private static Map<String, Object> verificationEnvironmentDetails(LeavePulseService.VerificationEnvironmentDiagnosticsSnapshot snapshot) {
        LinkedHashMap<String, Object> details = new LinkedHashMap<>();
        details.put("serverId", snapshot.serverId());
        details.put("serverIdConfigured", snapshot.serverIdConfigured());
        details.put("projectId", snapshot.projectId());
        details.put("projectIdConfigured", snapshot.projectIdConfigured());
        details.put("environmentId", snapshot.environmentId());
        details.put("environmentIdConfigured", snapshot.environmentIdConfigured());
        details.put("activeKeyIdConfigured", snapshot.activeKeyIdConfigured());
        details.put("enrolled", snapshot.enrolled());
        details.put("proofReady", snapshot.proofReady());
        details.put("serverClientPresent", snapshot.serverClientPresent());
        details.put("environmentKind", snapshot.environmentKind());
        details.put("serverRole", snapshot.serverRole());
        details.put("topologyFamily", snapshot.topologyFamily());
        details.put("editionSurface", snapshot.editionSurface());
        details.put("identityMode", snapshot.identityMode());
        details.put("keyPairAvailable", snapshot.keyStore().keyPairAvailable());
        details.put("privateKeyAvailable", snapshot.keyStore().privateKeyAvailable());
        details.put("publicKeyAvailable", snapshot.keyStore().publicKeyAvailable());
        details.put("privateKeyPath", snapshot.keyStore().privateKeyPath());
        details.put("privateKeyFileExists", snapshot.keyStore().privateKeyFileExists());
        details.put("publicKeyPath", snapshot.keyStore().publicKeyPath());
        details.put("publicKeyFileExists", snapshot.keyStore().publicKeyFileExists());
        details.put("publicKeyAlgorithm", snapshot.keyStore().publicKeyAlgorithm());
        if (snapshot.keyStore().publicKeyFingerprint() != null && !snapshot.keyStore().publicKeyFingerprint().isBlank()) {
            details.put("publicKeyFingerprint", snapshot.keyStore().publicKeyFingerprint());
        }
        return Map.copyOf(details);
    }

    /**
     * Lists the missing items in a fixed order, server_id, then gateway.ws_url, then
     * gateway.token, and wraps them in one sentence. Example: serverId true, wsUrl false, token
     * false, label "whitelist sync" gives "Configure gateway.ws_url, gateway.token to enable
     * whitelist sync.".
     */
    private static String buildMissingConfigHint(String featureLabel,
                                                 boolean serverIdConfigured,
                                                 boolean wsUrlConfigured,
                                                 boolean tokenConfigured) {
        List<String> missing = new ArrayList<>();
        if (!serverIdConfigured) {
            missing.add("server_id");
        }
        if (!wsUrlConfigured) {
            missing.add("gateway.ws_url");
        }
        if (!tokenConfigured) {
            missing.add("gateway.token");
        }
        // If nothing is missing the result is "". Both callers in this class pass at least one
        // false flag, so they always get a sentence.
        if (missing.isEmpty()) {
            return "";
        }
        return "Configure " + String.join(", ", missing) + " to enable " + featureLabel + ".";
    }

    /**
     * The lambda type stored in BaseCheck. It receives the diagnostic context, but every runner
     * registered above ignores it and reads state only through the captured suppliers.
     */
    @FunctionalInterface
    private interface CheckRunner {
        DiagnosticResult run(DiagnosticContext context);
    }

    /**
     * Ties each network endpoint kind to the check id used in its results. These strings must
     * equal the ids registered in registryConfigurer.
     */
    private enum EndpointKind {
        API("leavepulse.network.api_endpoint"),
        GATEWAY("leavepulse.network.gateway_endpoint");

        private final String checkId;

        EndpointKind(String checkId) {
            this.checkId = checkId;
        }

        String checkId() {
            return checkId;
        }
    }

    /**
     * The resolved endpoint: url may be "" when unset, configured decides skip versus probe,
     * skipMessage is used only when skipping, and details is already immutable.
     */
    private record EndpointTarget(String url, boolean configured, String skipMessage, Map<String, Object> details) {
    }

    /**
     * The outcome of one probe. reachable selects ok or warn in endpointConnectivityOutcome, and
     * message becomes the warn text.
     */
    private record EndpointProbe(boolean reachable, String message, Map<String, Object> details) {
    }

    /**
     * Implements DiagnosticCheck with a record whose components hold the check's metadata. The
     * actual work is done by the CheckRunner lambda.
     */
    private record BaseCheck(
            String id,
            String suite,
            String description,
            DiagnosticSeverity severity,
            CheckRunner runner
    ) implements DiagnosticCheck {
        @Override
        public CompletionStage<DiagnosticResult> run(DiagnosticContext context) {
            // The runner executes on the calling thread before the future is created, so the
            // returned stage is already complete. An exception from the runner is thrown by run()
            // itself rather than delivered as a failed future.
            return CompletableFuture.completedFuture(runner.run(context));
        }
    }
}
