/*
 * Keeps a local copy of the server whitelist, fetched over a gateway connection, and answers
 * per-player access checks from it. start() bumps a lifecycle generation. It then either refreshes
 * at once when the gateway is ready or waits for a stable connection, retrying on a single
 * scheduler until a refresh succeeds, and it also schedules a periodic refresh. Each applied
 * config rebuilds the allowed and pending-verification identity sets, which resolveAccessState
 * reads under the object lock; snapshot and patch commands pushed by the gateway edit only the
 * allowed sets. Application reviews send a request, re-fetch the config, then update the pending
 * and known application caches, and any refresh failure switches enforcement off so everyone is
 * allowed until the next success.
 */
package dev.ua.leavepulse.verified.whitelist;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.gateway.GatewayWebSocketClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * close() delegates to shutdown(), which stops the scheduler for good; after that start() and
 * every retry path return without scheduling anything.
 */
public final class WhitelistService implements AutoCloseable {
    /**
     * Entries per import batch, used by sendLocalWhitelistImport whenever the caller passes a
     * batch size of zero or less.
     */
    public static final int DEFAULT_IMPORT_BATCH_SIZE = 200;
    /**
     * Source label sent with import batches when the caller gives no source.
     */
    private static final String DEFAULT_IMPORT_SOURCE = "vanilla";
    /**
     * Upper bound handed to waitForStableReady during bootstrap: 5 * 60 * 1000 = 300000 ms.
     */
    private static final long BOOTSTRAP_WAIT_MS = 5 * 60 * 1000L;
    /**
     * Delay before a failed bootstrap is tried again; scheduleBootstrapRetry keeps at most one
     * such task pending at a time.
     */
    private static final long BOOTSTRAP_RETRY_DELAY_MS = 5_000L;
    private final LoggerCore logger;
    private final VerifiedConfig config;
    private final Supplier<GatewayWebSocketClient> gatewaySupplier;
    private final ObjectMapper mapper;
    /**
     * Runs the periodic refresh and the bootstrap retry tasks; shut down only by shutdown(), after
     * which start(), bootstrapRefresh and scheduleBootstrapRetry all return early.
     */
    private final ScheduledExecutorService scheduler;

    // Bumped on every start/stop so callbacks from an older lifecycle can be ignored.
    private final AtomicLong lifecycleGeneration = new AtomicLong();
    /**
     * Time of the last applied config, snapshot or patch; diagnostics report it as ISO-8601 text,
     * or empty before the first success.
     */
    private final AtomicReference<Instant> lastSuccessfulRefreshAt = new AtomicReference<>();
    /**
     * Root-cause message of the latest failed refresh; markRefreshSuccess resets it to empty, so a
     * non-empty value means no success has been applied since that failure.
     */
    private final AtomicReference<String> lastRefreshFailure = new AtomicReference<>("");

    /**
     * Fixed-rate refresh handle; null when the configured interval is zero or less, and after
     * stop().
     */
    private ScheduledFuture<?> refreshTask;
    /**
     * Single pending bootstrap retry; the task clears this field itself when it runs, so a
     * non-null, unfinished value blocks a second retry from being scheduled.
     */
    private ScheduledFuture<?> bootstrapRetryTask;

    /**
     * Run after every config apply, snapshot, patch and enforcement switch-off; notifyStateChanged
     * logs and swallows its exceptions, so a failing listener cannot break a refresh.
     */
    private volatile Runnable stateChangeListener;

    /**
     * While false, resolveAccessState returns ALLOWED for everyone and the identity sets are
     * ignored.
     */
    @lombok.Getter
    private volatile boolean enabled;
    @lombok.Getter
    private volatile String enforcementMode = "";
    /**
     * Starts true, is copied from each applied config, and is set false whenever enforcement is
     * switched off.
     */
    @lombok.Getter
    private volatile boolean restrictChat = true;
    @lombok.Getter
    private volatile String scopeType = "";
    @lombok.Getter
    private volatile String bindingServerId = "";

    /**
     * Form fields in ascending order value; copy-on-write, so getFormFields can copy it without
     * taking the object lock.
     */
    private final List<WhitelistFormField> formFields = new CopyOnWriteArrayList<>();
    /**
     * Trimmed, lowercased UUID text of allowed players; rebuilt by applyConfig and snapshots,
     * edited in place by upsert and remove patches.
     */
    private final Set<String> allowedUuids = Collections.synchronizedSet(new HashSet<>());
    /**
     * Lowercased nicknames, including the stripped, dot-prefixed and plus-prefixed variants that
     * addIdentityName derives.
     */
    private final Set<String> allowedNames = Collections.synchronizedSet(new HashSet<>());
    /**
     * Identities awaiting verification; only applyConfig rebuilds these two sets, so snapshot and
     * patch commands leave them as they are.
     */
    private final Set<String> pendingVerificationUuids = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> pendingVerificationNames = Collections.synchronizedSet(new HashSet<>());
    /**
     * Latest pending application list; replaced by unfiltered or "pending" fetches and trimmed by
     * removePending after a review.
     */
    private final List<WhitelistApplication> pendingCache = new CopyOnWriteArrayList<>();
    /**
     * Every application seen, keyed by id; updateKnownCache merges rather than replaces, so an
     * application with a non-blank id is never dropped once cached.
     */
    private final List<WhitelistApplication> knownCache = new CopyOnWriteArrayList<>();

    public WhitelistService(LoggerCore logger, VerifiedConfig config, Supplier<GatewayWebSocketClient> gatewaySupplier) {
        this.logger = logger;
        this.config = config;
        this.gatewaySupplier = gatewaySupplier;
        // Registers whatever Jackson modules are found on the classpath, so converted payloads can
        // use the types those modules support.
        this.mapper = new ObjectMapper().findAndRegisterModules();
        // Extra fields in gateway payloads are ignored instead of failing convertValue.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.scheduler = TaskSchedulers.newSingleThreadScheduler("leavepulse-whitelist");
    }

    public void start() {
        // stop() cancels old tasks and bumps the generation first, so callbacks still in flight
        // from a previous start become no-ops.
        stop();
        // A shut-down scheduler cannot accept tasks, so a closed service stays inert.
        if (scheduler.isShutdown()) {
            return;
        }
        // Without a config, a gateway client and a positive server id, enforcement is switched off
        // and nothing is scheduled.
        if (!isConfigured()) {
            disableLocalEnforcement();
            return;
        }

        // Each async callback below compares against this captured value; any later start or stop
        // changes the counter and silences them.
        long generation = lifecycleGeneration.incrementAndGet();
        if (isGatewayReady()) {
            // Gateway already ready: refresh now, then warm the application caches on success or
            // fall back to the retry path on failure.
            refreshBackground().thenAccept(success -> {
                if (!isLifecycleGenerationCurrent(generation)) {
                    return;
                }
                if (success) {
                    warmApplicationCaches();
                } else {
                    scheduleBootstrapRetry(generation);
                }
            });
        } else {
            // Enforcement is switched off before waiting, so until the first config arrives every
            // player is allowed rather than checked against old sets.
            disableLocalEnforcement();
            bootstrapRefresh(generation);
        }

        // The first periodic run comes one interval after start; for example 60 runs refreshes at
        // 60 s, 120 s and so on, while 0 or less leaves only bootstrap and pushed commands.
        int interval = config.getWhitelist().getRefreshIntervalSeconds();
        if (interval > 0) {
            this.refreshTask = scheduler.scheduleAtFixedRate(this::refreshSafe, interval, interval, TimeUnit.SECONDS);
        }
    }

    /**
     * Same as start(), which already begins by stopping the current lifecycle.
     */
    public void restart() {
        start();
    }

    public void setStateChangeListener(Runnable listener) {
        this.stateChangeListener = listener;
    }

    /**
     * Reads each value once without the object lock, so the record is a best-effort picture; a
     * null config reports server id 0 and false for every config flag.
     */
    public DiagnosticsSnapshot diagnosticsSnapshot() {
        GatewayWebSocketClient gatewayClient = gatewaySupplier != null ? gatewaySupplier.get() : null;
        return new DiagnosticsSnapshot(
                isConfigured(),
                gatewayClient != null,
                gatewayClient != null && gatewayClient.isReady(),
                config != null ? config.getServerId() : 0L,
                config != null && config.getServerId() > 0L,
                config != null && config.hasGatewayWsUrl(),
                config != null && config.hasGatewayToken(),
                enabled,
                enforcementMode,
                restrictChat,
                scopeType,
                bindingServerId,
                formFields.size(),
                allowedUuids.size(),
                allowedNames.size(),
                pendingVerificationUuids.size(),
                pendingVerificationNames.size(),
                pendingCache.size(),
                knownCache.size(),
                refreshTask != null && !refreshTask.isDone(),
                bootstrapRetryTask != null && !bootstrapRetryTask.isDone(),
                lifecycleGeneration.get(),
                toIsoString(lastSuccessfulRefreshAt.get()),
                lastRefreshFailure.get()
        );
    }

    public void shutdown() {
        // Cancels the tasks before shutting the scheduler, and the scheduler is never recreated,
        // so start() after this returns at once.
        stop();
        scheduler.shutdown();
    }

    @Override
    public void close() {
        shutdown();
    }

    private void stop() {
        // Bumped even when nothing was running, so every captured generation from before this call
        // is stale.
        lifecycleGeneration.incrementAndGet();
        if (refreshTask != null) {
            // cancel(false) lets a refresh already running finish; its callbacks then see a stale
            // generation and skip any retry.
            refreshTask.cancel(false);
            refreshTask = null;
        }
        if (bootstrapRetryTask != null) {
            bootstrapRetryTask.cancel(false);
            bootstrapRetryTask = null;
        }
    }

    public boolean isAllowed(UUID uuid, String name) {
        // Treats the player as non-Bedrock, so prefixed name variants match only when stored
        // exactly as given.
        return isAllowed(uuid, name, false);
    }

    public boolean isAllowed(UUID uuid, String name, boolean bedrockPlayer) {
        return resolveAccessState(uuid, name, bedrockPlayer) == WhitelistAccessState.ALLOWED;
    }

    public WhitelistAccessState resolveAccessState(UUID uuid, String name) {
        return resolveAccessState(uuid, name, false);
    }

    /**
     * Synchronized with applyConfig and applyEntriesSnapshot, so a check never runs while they
     * clear and refill the sets. The allowed sets are checked before the pending ones, so an
     * identity in both gets ALLOWED; the name " Steve " is first normalized to "steve".
     */
    public synchronized WhitelistAccessState resolveAccessState(UUID uuid, String name, boolean bedrockPlayer) {
        if (!enabled) {
            return WhitelistAccessState.ALLOWED;
        }
        String normalizedName = normalizeNickname(name);
        if (matchesIdentity(allowedUuids, allowedNames, uuid, normalizedName, bedrockPlayer)) {
            return WhitelistAccessState.ALLOWED;
        }
        if (matchesIdentity(pendingVerificationUuids, pendingVerificationNames, uuid, normalizedName, bedrockPlayer)) {
            return WhitelistAccessState.PENDING_VERIFICATION;
        }
        return WhitelistAccessState.DENIED;
    }

    public List<WhitelistFormField> getFormFields() {
        // Immutable copy in the sorted field order.
        return List.copyOf(formFields);
    }

    /**
     * Failures are recorded, always logged as warnings, and switch enforcement off; the returned
     * future then completes normally with null, so callers see no error.
     */
    public CompletableFuture<Void> refresh() {
        return doRefresh()
                .exceptionally(error -> {
                    handleRefreshFailure(error, true);
                    return null;
                });
    }

    /**
     * Fetches "whitelist.config" with an empty payload, converts the reply and applies it; when
     * unconfigured it switches enforcement off and completes immediately.
     */
    private CompletableFuture<Void> doRefresh() {
        if (!isConfigured()) {
            disableLocalEnforcement();
            return CompletableFuture.completedFuture(null);
        }
        return request("whitelist.config", Map.of())
                .thenApply(payload -> mapper.convertValue(payload, WhitelistInternalConfig.class))
                .thenAccept(this::applyConfig);
    }

    /**
     * Replaces only the allowed sets with the pushed entries, which may be a list or a single
     * object under "entries"; a missing or empty value clears every allowed identity. Errors come
     * back as a failed future, not a thrown exception.
     */
    public CompletableFuture<Void> applySnapshotCommand(Map<String, Object> payload) {
        try {
            List<WhitelistEntry> entries = parseEntries(payload != null ? payload.get("entries") : null);
            applyEntriesSnapshot(entries);
            markRefreshSuccess();
            notifyStateChanged();
            return CompletableFuture.completedFuture(null);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * A null payload is ignored and reported as success, while a missing op or no entries fails;
     * for example {"op":"upsert","entries":[{...}]} adds one identity without clearing the rest.
     */
    public CompletableFuture<Void> applyPatchCommand(Map<String, Object> payload) {
        if (payload == null) {
            return CompletableFuture.completedFuture(null);
        }
        // An op that is not a string counts as missing.
        String op = payload.get("op") instanceof String value ? value : "";
        if (op.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("op is missing"));
        }
        List<WhitelistEntry> entries;
        try {
            entries = parseEntries(payload.get("entries"));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
        if (entries.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("entries are empty"));
        }

        try {
            applyEntriesPatch(op, entries);
            markRefreshSuccess();
            notifyStateChanged();
            return CompletableFuture.completedFuture(null);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public CompletableFuture<WhitelistApplicationsResponse> fetchPending() {
        return fetchApplications("pending");
    }

    /**
     * A blank status sends no filter. Every successful reply is merged into the known cache, and
     * whenComplete passes the original result or error through unchanged.
     */
    public CompletableFuture<WhitelistApplicationsResponse> fetchApplications(String status) {
        if (!isConfigured()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Whitelist not configured"));
        }
        Map<String, Object> requestPayload = new HashMap<>();
        if (status != null && !status.isBlank()) {
            requestPayload.put("status", status.trim());
        }
        return request("whitelist.applications", requestPayload)
                .thenApply(data -> mapper.convertValue(data, WhitelistApplicationsResponse.class))
                .whenComplete((response, error) -> {
                    if (error == null && response != null) {
                        updateKnownCache(response.applications);
                        // Only unfiltered or "pending" results replace the pending cache; replies
                        // for "approved" or "denied" would otherwise overwrite it with reviewed
                        // applications.
                        if (status == null || status.isBlank() || "pending".equalsIgnoreCase(status)) {
                            updatePendingCache(response.applications);
                        }
                    }
                });
    }

    /**
     * After the request succeeds, refresh() runs before the future completes, so the approved
     * player is in the allowed sets by then; refresh() itself never fails the chain.
     */
    public CompletableFuture<WhitelistApplication> approve(String appId, String reason) {
        if (!isConfigured()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Whitelist not configured"));
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("application_id", appId);
        payload.put("reason", reason);
        return request("whitelist.approve", payload)
                .thenApply(data -> mapper.convertValue(data, WhitelistApplication.class))
                .thenCompose(response -> refresh().thenApply(ignored -> response))
                .whenComplete((response, error) -> {
                    if (error == null) {
                        // The pending entry is removed by id even when the reply converts to null;
                        // the known cache is updated only with a non-null reply.
                        removePending(appId);
                        if (response != null) {
                            updateKnownCache(List.of(response));
                        }
                    }
                });
    }

    /**
     * Same flow as approve, but both cache updates need a non-null reply.
     */
    public CompletableFuture<WhitelistApplication> deny(String appId, String reason) {
        if (!isConfigured()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Whitelist not configured"));
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("application_id", appId);
        payload.put("reason", reason);
        return request("whitelist.deny", payload)
                .thenApply(data -> mapper.convertValue(data, WhitelistApplication.class))
                .thenCompose(response -> refresh().thenApply(ignored -> response))
                .whenComplete((response, error) -> {
                    if (error == null && response != null) {
                        removePending(appId);
                        updateKnownCache(List.of(response));
                    }
                });
    }

    public CompletableFuture<WhitelistApplication> setStatus(String appId, String status, String reason) {
        if (!isConfigured()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Whitelist not configured"));
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("application_id", appId);
        payload.put("status", status);
        payload.put("reason", reason);
        return request("whitelist.set_status", payload)
                .thenApply(data -> mapper.convertValue(data, WhitelistApplication.class))
                .thenCompose(response -> refresh().thenApply(ignored -> response))
                .whenComplete((response, error) -> {
                    if (error == null && response != null) {
                        // An application set back to "pending" (any case) stays in the pending
                        // cache; every other status removes it.
                        if (!"pending".equalsIgnoreCase(response.status)) {
                            removePending(appId);
                        }
                        updateKnownCache(List.of(response));
                    }
                });
    }

    public List<WhitelistApplication> getPendingCache() {
        // An empty cache returns the shared empty list; otherwise a mutable copy the caller may
        // change freely.
        if (pendingCache.isEmpty()) {
            return java.util.Collections.emptyList();
        }
        return new java.util.ArrayList<>(pendingCache);
    }

    public List<WhitelistApplication> getKnownCache() {
        if (knownCache.isEmpty()) {
            return java.util.Collections.emptyList();
        }
        return new java.util.ArrayList<>(knownCache);
    }

    /**
     * Builds an ordered message of type "whitelist.import" and sends it through the client's
     * sendMetrics rather than the request path the other calls use. A null source becomes
     * "vanilla"; a blank source and the batch numbers are passed through as given.
     */
    public CompletableFuture<Void> sendImportBatch(String token,
                                                   String source,
                                                   int batchIndex,
                                                   int batchTotal,
                                                   List<Map<String, Object>> entries) {
        if (!isConfigured()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Whitelist not configured"));
        }
        if (token == null || token.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Token is required"));
        }
        if (entries == null || entries.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Entries are empty"));
        }
        GatewayWebSocketClient gatewayClient = gatewaySupplier != null ? gatewaySupplier.get() : null;
        if (gatewayClient == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Gateway client not configured"));
        }
        Map<String, Object> payload = new java.util.LinkedHashMap<>();
        payload.put("type", "whitelist.import");
        payload.put("token", token);
        payload.put("source", source != null ? source : DEFAULT_IMPORT_SOURCE);
        payload.put("batch_index", batchIndex);
        payload.put("batch_total", batchTotal);
        payload.put("entries", entries);
        return gatewayClient.sendMetrics(payload);
    }

    public Path localWhitelistPath() {
        // Resolved against the process working directory.
        return Paths.get("whitelist.json").toAbsolutePath();
    }

    public CompletableFuture<Map<String, Object>> sendLocalWhitelistImport(String token, String source, int batchSize) {
        return sendLocalWhitelistImport(token, source, batchSize, localWhitelistPath());
    }

    /**
     * Reads the file, splits it into batches and chains them with thenCompose, so each batch is
     * sent only after the previous one completes and a failed batch stops the ones after it. For
     * example 450 entries with batch size 200 gives 3 batches of 200, 200 and 50, numbered 1 to 3.
     */
    public CompletableFuture<Map<String, Object>> sendLocalWhitelistImport(String token,
                                                                          String source,
                                                                          int batchSize,
                                                                          Path whitelistPath) {
        if (!isConfigured()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Whitelist not configured"));
        }
        if (token == null || token.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Token is required"));
        }
        if (whitelistPath == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("whitelist path is required"));
        }

        // Zero or negative batch sizes fall back to 200.
        int resolvedBatchSize = batchSize > 0 ? batchSize : DEFAULT_IMPORT_BATCH_SIZE;
        List<Map<String, Object>> entries;
        try {
            // File read and parse errors come back as a failed future rather than being thrown to
            // the caller.
            entries = readLocalWhitelistEntries(whitelistPath);
        } catch (Exception error) {
            return CompletableFuture.failedFuture(error);
        }
        if (entries.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalStateException("No entries found in whitelist.json"));
        }

        // Ceiling division: (450 + 199) / 200 = 3.
        int totalBatches = (entries.size() + resolvedBatchSize - 1) / resolvedBatchSize;
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        String resolvedSource = source != null && !source.isBlank() ? source.trim() : DEFAULT_IMPORT_SOURCE;

        for (int index = 0; index < totalBatches; index++) {
            int start = index * resolvedBatchSize;
            int end = Math.min(entries.size(), start + resolvedBatchSize);
            // Copied out of the subList so each batch stays independent of the entries list.
            List<Map<String, Object>> batch = new java.util.ArrayList<>(entries.subList(start, end));
            // One-based and declared per iteration, so each lambda captures its own value.
            int batchIndex = index + 1;
            chain = chain.thenCompose(ignored -> sendImportBatch(
                    token.trim(),
                    resolvedSource,
                    batchIndex,
                    totalBatches,
                    batch
            ));
        }

        // Completes only after the last batch, with a summary of source, entry count and batch
        // count.
        return chain.thenApply(ignored -> Map.of(
                "status", "import_sent",
                "source", resolvedSource,
                "entries", entries.size(),
                "batches", totalBatches
        ));
    }

    /**
     * Replaces every setting and rebuilds all four identity sets from scratch under the object
     * lock, then marks success and notifies the listener. A null config only switches enforcement
     * off, leaving the sets and the success time as they were.
     */
    synchronized void applyConfig(WhitelistInternalConfig cfg) {
        if (cfg == null) {
            disableLocalEnforcement();
            return;
        }
        enabled = cfg.enabled;
        enforcementMode = cfg.enforcement_mode != null ? cfg.enforcement_mode : "";
        restrictChat = cfg.restrict_chat;
        scopeType = cfg.scope_type != null ? cfg.scope_type : "";
        bindingServerId = cfg.binding_server_id != null ? cfg.binding_server_id : "";

        formFields.clear();
        if (cfg.form_fields != null && !cfg.form_fields.isEmpty()) {
            formFields.addAll(cfg.form_fields);
            // Null fields and fields without an order sort last; List.sort is stable, so ties keep
            // the gateway's order, and orders 2, null, 1 come out as 1, 2, null.
            formFields.sort((left, right) -> {
                int leftOrder = left != null && left.order != null ? left.order : Integer.MAX_VALUE;
                int rightOrder = right != null && right.order != null ? right.order : Integer.MAX_VALUE;
                return Integer.compare(leftOrder, rightOrder);
            });
        }
        allowedUuids.clear();
        allowedNames.clear();
        pendingVerificationUuids.clear();
        pendingVerificationNames.clear();
        if (cfg.entries != null) {
            for (WhitelistEntry entry : cfg.entries) {
                if (entry == null) {
                    continue;
                }
                String normalizedUuid = normalizeMinecraftUuid(entry.minecraft_uuid);
                if (normalizedUuid != null) {
                    allowedUuids.add(normalizedUuid);
                }
                addAllowedName(entry.minecraft_nick, entry.minecraft_account_type);
            }
        }
        if (cfg.pending_verification_identities != null) {
            for (WhitelistPendingVerificationIdentity identity : cfg.pending_verification_identities) {
                if (identity == null) {
                    continue;
                }
                String normalizedUuid = normalizeMinecraftUuid(identity.minecraft_uuid);
                if (normalizedUuid != null) {
                    pendingVerificationUuids.add(normalizedUuid);
                }
                addPendingVerificationName(identity.minecraft_nick, identity.minecraft_account_type);
            }
        }
        markRefreshSuccess();
        notifyStateChanged();
    }

    /**
     * Clears only the flags; identity sets and application caches stay, so diagnostics still count
     * them while resolveAccessState ignores them until a config enables enforcement again.
     */
    private void disableLocalEnforcement() {
        enabled = false;
        enforcementMode = "";
        restrictChat = false;
        scopeType = "";
        bindingServerId = "";
        notifyStateChanged();
    }

    /**
     * Only the allowed sets are cleared; the pending-verification sets belong to applyConfig
     * alone.
     */
    private synchronized void applyEntriesSnapshot(List<WhitelistEntry> entries) {
        allowedUuids.clear();
        allowedNames.clear();
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (WhitelistEntry entry : entries) {
            upsertEntry(entry);
        }
    }

    /**
     * The op is trimmed and lowercased: "snapshot" replaces the allowed sets, "upsert" adds, and
     * "remove" or "delete" removes. Any other op throws before any set changes, and
     * applyPatchCommand turns that into a failed future.
     */
    private void applyEntriesPatch(String op, List<WhitelistEntry> entries) {
        if (op == null || op.isBlank() || entries == null || entries.isEmpty()) {
            return;
        }
        String normalized = op.trim().toLowerCase();
        if ("snapshot".equals(normalized)) {
            applyEntriesSnapshot(entries);
            return;
        }
        if ("upsert".equals(normalized)) {
            for (WhitelistEntry entry : entries) {
                upsertEntry(entry);
            }
            return;
        }
        if ("remove".equals(normalized) || "delete".equals(normalized)) {
            for (WhitelistEntry entry : entries) {
                removeEntry(entry);
            }
            return;
        }
        throw new IllegalArgumentException("Unknown whitelist patch op: " + op);
    }

    /**
     * Adds the UUID when present and the name variants for the entry's account type; an entry with
     * both blank adds nothing.
     */
    private void upsertEntry(WhitelistEntry entry) {
        if (entry == null) {
            return;
        }
        String normalizedUuid = normalizeMinecraftUuid(entry.minecraft_uuid);
        if (normalizedUuid != null) {
            allowedUuids.add(normalizedUuid);
        }
        addAllowedName(entry.minecraft_nick, entry.minecraft_account_type);
    }

    /**
     * Removes the UUID and every name variant whatever the entry's account type; removing "Steve"
     * also drops "+steve" and ".steve".
     */
    private void removeEntry(WhitelistEntry entry) {
        if (entry == null) {
            return;
        }
        String normalizedUuid = normalizeMinecraftUuid(entry.minecraft_uuid);
        if (normalizedUuid != null) {
            allowedUuids.remove(normalizedUuid);
        }
        removeAllowedName(entry.minecraft_nick);
    }

    /**
     * A list converts to a list of entries and any other value to a single entry; conversion
     * errors are wrapped as "Invalid whitelist entries payload".
     */
    private List<WhitelistEntry> parseEntries(Object raw) {
        if (raw == null) {
            return Collections.emptyList();
        }
        try {
            if (raw instanceof List<?> list) {
                if (list.isEmpty()) {
                    return Collections.emptyList();
                }
                return mapper.convertValue(raw, new TypeReference<List<WhitelistEntry>>() {});
            }
            WhitelistEntry entry = mapper.convertValue(raw, WhitelistEntry.class);
            if (entry == null) {
                return Collections.emptyList();
            }
            return List.of(entry);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid whitelist entries payload", e);
        }
    }

    /**
     * Reads a JSON array of objects holding "uuid" and "name" and maps each to the gateway's entry
     * shape. A name starting with "+" or "." and longer than one character is Bedrock with that
     * one prefix removed, so "+Steve" becomes nick "Steve" of type "bedrock". A lone "." is kept
     * as an official name, non-string values count as absent, and rows with neither UUID nor nick
     * are skipped.
     */
    private List<Map<String, Object>> readLocalWhitelistEntries(Path path) throws Exception {
        List<Map<String, Object>> raw = mapper.readValue(
                path.toFile(),
                new TypeReference<List<Map<String, Object>>>() {}
        );
        List<Map<String, Object>> result = new java.util.ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (Map<String, Object> entry : raw) {
            if (entry == null) {
                continue;
            }
            String uuid = asString(entry.get("uuid"));
            String name = asString(entry.get("name"));
            boolean bedrock = false;
            String nick = null;
            if (name != null) {
                String trimmed = name.trim();
                if (!trimmed.isEmpty()) {
                    if ((trimmed.startsWith("+") || trimmed.startsWith(".")) && trimmed.length() > 1) {
                        bedrock = true;
                        trimmed = trimmed.substring(1);
                    }
                    nick = trimmed.trim();
                }
            }
            if ((uuid == null || uuid.isBlank()) && (nick == null || nick.isBlank())) {
                continue;
            }
            Map<String, Object> payload = new java.util.LinkedHashMap<>();
            payload.put("minecraft_uuid", uuid);
            payload.put("minecraft_nick", nick);
            payload.put("minecraft_account_type", bedrock ? "bedrock" : "official");
            result.add(payload);
        }
        return result;
    }

    private String asString(Object value) {
        // Any non-string value, numbers included, is treated as absent.
        if (value instanceof String text) {
            return text;
        }
        return null;
    }

    private void addAllowedName(String nick, String accountType) {
        addIdentityName(allowedNames, nick, accountType);
    }

    private void addPendingVerificationName(String nick, String accountType) {
        addIdentityName(pendingVerificationNames, nick, accountType);
    }

    /**
     * For nick ".Steve" of type "bedrock" this adds ".steve", "steve" and "+steve"; an official
     * "Alex" adds just "alex". A nick made only of prefixes, such as "+.", adds only itself, since
     * its stripped form is blank.
     */
    private void addIdentityName(Set<String> target, String nick, String accountType) {
        String normalizedNick = normalizeNickname(nick);
        if (normalizedNick == null) {
            return;
        }
        String strippedNick = stripBedrockPrefix(normalizedNick);
        target.add(normalizedNick);
        if (!strippedNick.isBlank()) {
            target.add(strippedNick);
        }
        if (isBedrockAccountType(accountType) && !strippedNick.isBlank()) {
            target.add("." + strippedNick);
            target.add("+" + strippedNick);
        }
    }

    private void removeAllowedName(String nick) {
        String normalizedNick = normalizeNickname(nick);
        if (normalizedNick == null) {
            return;
        }
        String strippedNick = stripBedrockPrefix(normalizedNick);
        allowedNames.remove(normalizedNick);
        allowedNames.remove(strippedNick);
        if (!strippedNick.isBlank()) {
            allowedNames.remove("." + strippedNick);
            allowedNames.remove("+" + strippedNick);
        }
    }

    private String normalizeNickname(String nick) {
        if (nick == null) {
            return null;
        }
        // Locale.ROOT keeps lowercasing the same on every system locale.
        String normalized = nick.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.isBlank() ? null : normalized;
    }

    private String normalizeMinecraftUuid(String uuid) {
        if (uuid == null) {
            return null;
        }
        // UUID text is not parsed; any non-blank string is accepted and compared as lowercased
        // text.
        String normalized = uuid.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.isBlank() ? null : normalized;
    }

    private String stripBedrockPrefix(String nick) {
        if (nick == null || nick.isBlank()) {
            return "";
        }
        String value = nick.trim();
        // Strips any run of leading dots and pluses, trimming between them, so " + .Bob" becomes
        // "bob".
        while (value.startsWith(".") || value.startsWith("+")) {
            value = value.substring(1).trim();
        }
        return value.toLowerCase(java.util.Locale.ROOT);
    }

    private boolean isBedrockAccountType(String accountType) {
        if (accountType == null) {
            return false;
        }
        return "bedrock".equalsIgnoreCase(accountType.trim());
    }

    private boolean matchesIdentity(Set<String> uuids,
                                    Set<String> names,
                                    UUID uuid,
                                    String normalizedName,
                                    boolean bedrockPlayer) {
        // A UUID match wins first; names are tried only when the UUID is missing or unknown.
        String normalizedUuid = normalizeMinecraftUuid(uuid != null ? uuid.toString() : null);
        if (normalizedUuid != null && uuids.contains(normalizedUuid)) {
            return true;
        }
        if (normalizedName == null) {
            return false;
        }
        // An exact normalized name match covers ordinary names and stored prefixed forms.
        if (names.contains(normalizedName)) {
            return true;
        }
        String strippedName = stripBedrockPrefix(normalizedName);
        // Groups as (A && B) || (C && D && E) because && binds tighter than ||: a prefixed login
        // name such as ".steve" matches a stored "steve", and for Bedrock players the dot- and
        // plus-prefixed forms of the stripped name are tried too.
        return !strippedName.equals(normalizedName)
                && names.contains(strippedName)
                || bedrockPlayer
                && !strippedName.isBlank()
                && (names.contains("." + strippedName) || names.contains("+" + strippedName));
    }

    /**
     * Replaces the whole list; an empty or null reply leaves the cache empty.
     */
    private void updatePendingCache(List<WhitelistApplication> applications) {
        pendingCache.clear();
        if (applications == null || applications.isEmpty()) {
            return;
        }
        pendingCache.addAll(applications);
    }

    /**
     * Existing applications keep their position and new ids are appended; when an id appears in
     * both, the incoming application replaces the cached one.
     */
    private synchronized void updateKnownCache(List<WhitelistApplication> applications) {
        if (applications == null || applications.isEmpty()) {
            return;
        }
        Map<String, WhitelistApplication> merged = new java.util.LinkedHashMap<>();
        for (WhitelistApplication app : knownCache) {
            if (app == null || app.id == null || app.id.isBlank()) {
                continue;
            }
            merged.put(app.id, app);
        }
        for (WhitelistApplication app : applications) {
            if (app == null || app.id == null || app.id.isBlank()) {
                continue;
            }
            merged.put(app.id, app);
        }
        knownCache.clear();
        knownCache.addAll(merged.values());
    }

    /**
     * Fires three fetches at once with their errors ignored; they only merge into the known cache,
     * since none of these statuses replaces the pending cache.
     */
    private void prefetchKnown() {
        if (!isConfigured()) {
            return;
        }
        String[] statuses = {"approved", "denied", "revision"};
        for (String status : statuses) {
            fetchApplications(status).exceptionally(error -> null);
        }
    }

    private void removePending(String appId) {
        if (appId == null || appId.isBlank()) {
            return;
        }
        // Matches by exact id; applications with a null id are never removed.
        pendingCache.removeIf(app -> app != null && appId.equals(app.id));
    }

    /**
     * Queries the supplier on every call and checks only presence, not readiness or the gateway
     * URL and token.
     */
    public boolean isConfigured() {
        if (config == null) {
            return false;
        }
        if (gatewaySupplier == null || gatewaySupplier.get() == null) {
            return false;
        }
        return config.getServerId() > 0L;
    }

    /**
     * The timeout is configured in seconds and passed in milliseconds, so 10 becomes 10000.
     */
    private CompletableFuture<Map<String, Object>> request(String type, Map<String, Object> payload) {
        if (config == null || config.getWhitelist() == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Whitelist config not configured"));
        }
        if (gatewaySupplier == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Gateway client not configured"));
        }
        GatewayWebSocketClient gatewayClient = gatewaySupplier.get();
        if (gatewayClient == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Gateway client not configured"));
        }
        return gatewayClient.sendRequest(
                type,
                payload,
                TimeUnit.SECONDS.toMillis(config.getWhitelist().getRequestTimeoutSeconds())
        );
    }

    private void logWarn(String message) {
        if (logger != null && message != null) {
            logger.warn(message);
        }
    }

    private void logDebug(String message) {
        if (logger != null && message != null) {
            logger.debug(message);
        }
    }

    /**
     * Reports the outcome as a boolean instead of a failed future. Errors are recorded and switch
     * enforcement off, with gateway-availability errors logged only at debug level.
     */
    private CompletableFuture<Boolean> refreshBackground() {
        if (!isConfigured()) {
            disableLocalEnforcement();
            return CompletableFuture.completedFuture(false);
        }
        if (!isGatewayReady()) {
            disableLocalEnforcement();
            return CompletableFuture.completedFuture(false);
        }
        return doRefresh()
                .thenApply(ignored -> true)
                .exceptionally(error -> {
                    handleRefreshFailure(error, false);
                    return false;
                });
    }

    private void refreshSafe() {
        // The generation is read before refreshing, so a retry is scheduled only when no start or
        // stop happened while the refresh ran.
        long generation = lifecycleGeneration.get();
        refreshBackground().thenAccept(success -> {
            if (Boolean.FALSE.equals(success)
                    && isLifecycleGenerationCurrent(generation)
                    && isConfigured()) {
                scheduleBootstrapRetry(generation);
            }
        });
    }

    private void bootstrapRefresh(long generation) {
        // Bails out for a stale generation, a shut-down scheduler or a lost configuration, which
        // ends the retry loop.
        if (!isLifecycleGenerationCurrent(generation) || scheduler.isShutdown() || !isConfigured()) {
            return;
        }
        GatewayWebSocketClient gatewayClient = gatewaySupplier.get();
        if (gatewayClient == null) {
            return;
        }
        // Waits for the connection to settle, then refreshes; a failed refresh or a failed wait
        // (caught by exceptionally) schedules another attempt in five seconds.
        gatewayClient.waitForStableReady(BOOTSTRAP_WAIT_MS, resolveBootstrapStableWindowMs(gatewayClient))
                .thenCompose(ignored -> {
                    if (!isLifecycleGenerationCurrent(generation)) {
                        return CompletableFuture.completedFuture(false);
                    }
                    return refreshBackground();
                })
                .thenAccept(success -> {
                    if (!isLifecycleGenerationCurrent(generation)) {
                        return;
                    }
                    if (success) {
                        warmApplicationCaches();
                    } else {
                        scheduleBootstrapRetry(generation);
                    }
                })
                .exceptionally(error -> {
                    if (isLifecycleGenerationCurrent(generation)) {
                        scheduleBootstrapRetry(generation);
                    }
                    return null;
                });
    }

    /**
     * At most one retry is pending at a time, and none is scheduled for a stale lifecycle.
     */
    private void scheduleBootstrapRetry(long generation) {
        if (!isLifecycleGenerationCurrent(generation) || scheduler.isShutdown() || !isConfigured()) {
            return;
        }
        if (bootstrapRetryTask != null && !bootstrapRetryTask.isDone()) {
            return;
        }
        bootstrapRetryTask = scheduler.schedule(() -> {
            // Cleared before running, because this task is not yet done while bootstrapRefresh
            // runs and would otherwise block its own next retry.
            bootstrapRetryTask = null;
            bootstrapRefresh(generation);
        }, BOOTSTRAP_RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Seconds become milliseconds with a floor of one second: 3 gives 3000 ms, 0 gives 1000 ms,
     * and a missing gateway config gives 10000 ms.
     */
    private long resolveBootstrapStableWindowMs(GatewayWebSocketClient gatewayClient) {
        if (gatewayClient == null || gatewayClient.getConfig() == null || gatewayClient.getConfig().getGateway() == null) {
            return 10_000L;
        }
        return Math.max(1_000L, gatewayClient.getConfig().getGateway().getBootstrapStableSeconds() * 1_000L);
    }

    /**
     * Both fetches run in the background with their errors ignored; only the caches are filled.
     */
    private void warmApplicationCaches() {
        fetchPending().exceptionally(error -> null);
        prefetchKnown();
    }

    private boolean isGatewayReady() {
        if (gatewaySupplier == null) {
            return false;
        }
        GatewayWebSocketClient gatewayClient = gatewaySupplier.get();
        return gatewayClient != null && gatewayClient.isReady();
    }

    private boolean isLifecycleGenerationCurrent(long generation) {
        return generation == lifecycleGeneration.get();
    }

    /**
     * The public refresh path passes true and always warns; the background path passes false, so
     * gateway-availability errors there are logged at debug level. Both record the message and
     * switch enforcement off.
     */
    private void handleRefreshFailure(Throwable error, boolean warnOnGatewayAvailabilityFailure) {
        String failureMessage = rootCauseMessage(error);
        lastRefreshFailure.set(failureMessage);
        if (!warnOnGatewayAvailabilityFailure && isGatewayAvailabilityFailure(error)) {
            logDebug("Whitelist refresh deferred: " + failureMessage);
        } else {
            logWarn("Whitelist refresh failed: " + failureMessage);
        }
        disableLocalEnforcement();
    }

    /**
     * Compares the root-cause message exactly, so any other wording counts as a real failure.
     */
    private boolean isGatewayAvailabilityFailure(Throwable error) {
        String message = rootCauseMessage(error);
        return "Gateway not ready".equals(message)
                || "Gateway disconnected".equals(message)
                || "Gateway not connected".equals(message)
                || "Gateway stopped".equals(message)
                || "Gateway error".equals(message);
    }

    /**
     * Walks to the deepest cause, so a CompletionException wrapping IllegalStateException("Gateway
     * not ready") yields "Gateway not ready"; a null or blank message yields "unknown".
     */
    private String rootCauseMessage(Throwable error) {
        Throwable root = error;
        while (root != null && root.getCause() != null) {
            root = root.getCause();
        }
        return root != null && root.getMessage() != null && !root.getMessage().isBlank()
                ? root.getMessage()
                : "unknown";
    }

    private void notifyStateChanged() {
        // Read once into a local so a listener replaced between the null check and run() cannot be
        // missed.
        Runnable listener = stateChangeListener;
        if (listener == null) {
            return;
        }
        try {
            listener.run();
        } catch (Exception error) {
            logWarn("Whitelist state listener failed: " + error.getMessage());
        }
    }

    private void markRefreshSuccess() {
        // Called after every applied config, snapshot or patch, so pushed commands also count as
        // successful refreshes.
        lastSuccessfulRefreshAt.set(Instant.now());
        lastRefreshFailure.set("");
    }

    private static String toIsoString(Instant value) {
        return value != null ? value.toString() : "";
    }

    /**
     * Immutable view built by diagnosticsSnapshot; timestamps are ISO-8601 text and empty strings
     * mean no value yet.
     */
    public record DiagnosticsSnapshot(
            boolean configured,
            boolean gatewayClientPresent,
            boolean gatewayReady,
            long serverId,
            boolean serverIdConfigured,
            boolean gatewayWsUrlConfigured,
            boolean gatewayTokenConfigured,
            boolean enabled,
            String enforcementMode,
            boolean restrictChat,
            String scopeType,
            String bindingServerId,
            int formFieldCount,
            int allowedUuidCount,
            int allowedNameCount,
            int pendingVerificationUuidCount,
            int pendingVerificationNameCount,
            int pendingApplicationCount,
            int knownApplicationCount,
            boolean refreshScheduled,
            boolean bootstrapRetryScheduled,
            long lifecycleGeneration,
            String lastSuccessfulRefreshAt,
            String lastRefreshFailure
    ) {}
}
