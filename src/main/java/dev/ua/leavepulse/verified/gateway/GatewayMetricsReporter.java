/*
 * Pushes server metrics snapshots to a gateway socket from a one-shot startup job and a
 * fixed-delay periodic job that share one scheduler. sendSnapshot turns a filtered snapshot into
 * an ordered payload map and sends it. It then relays any backend snapshots from an optional
 * BackendRelay before its future completes. A failed send is written to the write-ahead buffer,
 * and each successful send drains one buffered segment. lastSentAt and lastError are references
 * handed in by the caller, so the outcome of each gateway send is visible to whoever shares them.
 */
package dev.ua.leavepulse.verified.gateway;

import dev.ua.leavepulse.verified.buffer.MetricsWalBuffer;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.metrics.MetricsProvider;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshot;
import dev.ua.leavepulse.verified.metrics.VerifiedIngestResponse;
import dev.ua.leavepulse.verified.relay.BackendRelay;
import dev.ua.leavepulse.verified.relay.BackendSnapshot;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public final class GatewayMetricsReporter {
    /**
     * ISO_INSTANT prints the instant in UTC with a trailing Z, so collected_at values from servers
     * in different time zones compare directly.
     */
    private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ISO_INSTANT;

    private final LoggerCore logger;
    private final VerifiedConfig config;
    private final MetricsProvider provider;
    private final GatewayWebSocketClient gateway;
    /**
     * Shared with the caller; set to the completion time of the last successful send.
     */
    private final AtomicReference<Instant> lastSentAt;
    /**
     * Shared with the caller; holds the last failure message and is reset to an empty string on
     * success.
     */
    private final AtomicReference<String> lastError;
    /**
     * Optional hook applied to every snapshot before it becomes a payload, for live sends and
     * buffered snapshots alike; null skips it.
     */
    private final Function<MetricsSnapshot, MetricsSnapshot> snapshotFilter;
    private final ScheduledExecutorService scheduler;
    /**
     * Optional write-ahead buffer; null turns off both buffering of failed sends and draining
     * after successful ones.
     */
    private final MetricsWalBuffer walBuffer;
    /**
     * Volatile because setBackendRelay can replace it while sends on other threads read it; null
     * means no backend relaying.
     */
    private volatile BackendRelay backendRelay;
    /**
     * Handles to the scheduled jobs, kept so stop can cancel them; null when the job is not
     * scheduled.
     */
    private ScheduledFuture<?> startupTask;
    private ScheduledFuture<?> periodicTask;

    public GatewayMetricsReporter(
            LoggerCore logger,
            VerifiedConfig config,
            MetricsProvider provider,
            GatewayWebSocketClient gateway,
            AtomicReference<Instant> lastSentAt,
            AtomicReference<String> lastError,
            Function<MetricsSnapshot, MetricsSnapshot> snapshotFilter,
            MetricsWalBuffer walBuffer
    ) {
        this.logger = logger;
        this.config = config;
        this.provider = provider;
        this.gateway = gateway;
        this.lastSentAt = lastSentAt;
        this.lastError = lastError;
        this.snapshotFilter = snapshotFilter;
        this.walBuffer = walBuffer;
        // Built once per reporter; start and stop reuse it, and only shutdown ends it.
        this.scheduler = TaskSchedulers.newSingleThreadScheduler("leavepulse-gateway-metrics");
    }

    public void start() {
        // Cancels any earlier jobs first, so calling start twice does not leave two schedules
        // running.
        stop();

        // With ingest disabled or unconfigured, the method returns with everything stopped,
        // because stop already ran above.
        if (!config.isEnabled() || !config.isGatewayConfigured()) {
            logger.info("Gateway ingest disabled in config.");
            return;
        }

        // The socket is started before scheduling, so the startup job, which waits for isReady,
        // has a connection to wait on.
        if (gateway != null) {
            gateway.start();
        }

        scheduleStartupSend();
        schedulePeriodicSend();
    }

    /**
     * Cancels both jobs without interrupting a run already in progress; the scheduler and socket
     * stay alive, so start can be called again.
     */
    public void stop() {
        if (startupTask != null) {
            startupTask.cancel(false);
            startupTask = null;
        }
        if (periodicTask != null) {
            periodicTask.cancel(false);
            periodicTask = null;
        }
    }

    /**
     * Cancels the jobs before shutting the scheduler down, so no repeating work is left queued,
     * then closes the socket.
     */
    public void shutdown() {
        stop();
        scheduler.shutdown();

        if (gateway != null) {
            gateway.shutdown();
        }
    }

    /**
     * Takes a fresh snapshot from the provider, or an empty one when no provider is set, and hands
     * it to sendSnapshot.
     */
    public CompletableFuture<VerifiedIngestResponse> sendOnce() {
        MetricsSnapshot snapshot = provider != null ? provider.snapshot() : MetricsSnapshot.empty();
        return sendSnapshot(snapshot);
    }

    /**
     * Each send reads this field once, after its main payload has gone out, so a relay set later
     * applies only to later sends.
     */
    public void setBackendRelay(BackendRelay relay) {
        this.backendRelay = relay;
    }

    /**
     * Fails at once when ingest is disabled or server_id is not positive, and those early failures
     * touch neither lastError nor the buffer. Otherwise it completes with a VerifiedIngestResponse
     * built from 1 after the main payload and any backend relay sends are done.
     */
    public CompletableFuture<VerifiedIngestResponse> sendSnapshot(MetricsSnapshot snapshot) {
        if (!config.isEnabled() || !config.isGatewayConfigured()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Gateway ingest disabled"));
        }

        long serverId = config.getServerId();
        if (serverId <= 0) {
            return CompletableFuture.failedFuture(new IllegalStateException("server_id is not configured"));
        }

        // A null snapshot becomes an empty one before the filter runs, so the filter is never
        // handed null.
        MetricsSnapshot payloadSnapshot = snapshot != null ? snapshot : MetricsSnapshot.empty();
        if (snapshotFilter != null) {
            payloadSnapshot = snapshotFilter.apply(payloadSnapshot);
        }

        // LinkedHashMap keeps insertion order, so the serialized payload lists its fields in this
        // order; bufferCurrentSnapshot builds the same key set.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("server_id", serverId);
        // collected_at is the time of sending, not the time the snapshot was taken.
        payload.put("collected_at", ISO_FORMAT.format(Instant.now()));
        payload.put("online", payloadSnapshot.online());
        payload.put("max_players", payloadSnapshot.maxPlayers());
        payload.put("version", payloadSnapshot.version());
        payload.put("motd", payloadSnapshot.motd());
        payload.put("favicon", payloadSnapshot.favicon());
        payload.put("extra", payloadSnapshot.extra());

        // Relay sends start only after the main payload succeeds; if it fails, the relay step is
        // skipped and the error goes straight to whenComplete. Relay failures are absorbed inside
        // sendBackendRelayMetrics, so they never fail this future.
        return gateway.sendMetrics(payload)
                .thenCompose(v -> sendBackendRelayMetrics())
                .thenApply(v -> new VerifiedIngestResponse(1))
                .whenComplete((ok, err) -> {
            // err is usually a CompletionException wrapping the real cause, so the stored message
            // includes the cause's class name.
            if (err != null) {
                lastError.set(err.getMessage());
                logger.warn("Failed to send gateway metrics: " + err.getMessage());
                // The exact payload that failed, with its original collected_at, is kept for a
                // later drain.
                bufferPayload(payload);
            } else {
                // An empty string, not null, marks the last send as successful.
                lastError.set("");
                lastSentAt.set(Instant.now());
                if (config.getUtils().isDebugLogPayload()) {
                    logger.info("Gateway metrics sent.");
                }
                // A successful send drains one whole buffered segment, so a large backlog empties
                // over several successful sends, not all at once.
                drainOneBatch();
            }
        });
    }

    /**
     * Collects snapshots for the mapped backend servers and sends one payload per backend under
     * that backend's own server_id. The returned future completes normally in every case: no
     * relay, zero mapped servers, a null or empty result, a failed collect and failed single
     * sends. Unlike the main payload, backend payloads carry no favicon and are not buffered on
     * failure.
     */
    private java.util.concurrent.CompletableFuture<Void> sendBackendRelayMetrics() {
        BackendRelay relay = this.backendRelay;
        if (relay == null || relay.mappedCount() <= 0) {
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        }
        return relay.collect()
                .thenCompose(snapshots -> {
                    if (snapshots == null || snapshots.isEmpty()) {
                        return java.util.concurrent.CompletableFuture.<Void>completedFuture(null);
                    }
                    List<java.util.concurrent.CompletableFuture<Void>> sends = new ArrayList<>();
                    // Sends run in parallel; a failing backend is logged with its id and does not
                    // stop the others.
                    for (BackendSnapshot bs : snapshots) {
                        Map<String, Object> payload = new LinkedHashMap<>();
                        payload.put("server_id", bs.serverId());
                        payload.put("collected_at", ISO_FORMAT.format(Instant.now()));
                        payload.put("online", bs.online());
                        payload.put("max_players", bs.maxPlayers());
                        payload.put("version", bs.version());
                        payload.put("motd", bs.motd());
                        payload.put("extra", bs.extra());
                        sends.add(gateway.sendMetrics(payload)
                                .exceptionally(ex -> {
                                    logger.warn("Failed to relay backend metrics for server "
                                            + bs.serverId() + ": " + ex.getMessage());
                                    return null;
                                }));
                    }
                    // allOf waits for every relay send, so the outer send completes only after all
                    // backends have finished.
                    return java.util.concurrent.CompletableFuture.allOf(
                            sends.toArray(java.util.concurrent.CompletableFuture[]::new));
                })
                .exceptionally(ex -> {
                    logger.warn("Backend relay collect failed: " + ex.getMessage());
                    return null;
                });
    }

    /**
     * Delegates to the socket's status text, or ws=disabled when no socket was given.
     */
    public String statusLine() {
        return gateway != null ? gateway.statusLine() : "ws=disabled";
    }

    /**
     * Polls every 2 seconds, starting after 1, until the socket is ready, then sends once and
     * cancels itself. For example, with the socket ready at 4 s, the runs at 1 s and 3 s return
     * early and the run at 5 s sends.
     */
    private void scheduleStartupSend() {
        if (!config.getGateway().isSendOnStartup()) {
            return;
        }
        // A startup job that is still polling is left alone rather than adding a second one.
        if (startupTask != null && !startupTask.isDone()) {
            return;
        }

        startupTask = scheduler.scheduleWithFixedDelay(() -> {
            // Config is read again on each run, not only when the job is scheduled.
            if (!config.isEnabled() || !config.isGatewayConfigured()) {
                return;
            }
            if (gateway == null || !gateway.isReady()) {
                return;
            }

            // The send is fired without waiting, and the job cancels itself right after, so a
            // failed startup send is not retried here; sendSnapshot has already buffered the
            // payload.
            sendOnce().exceptionally(ex -> {
                lastError.set(ex.getMessage());
                logger.warn("Failed to send startup gateway metrics: " + ex.getMessage());
                return null;
            });

            // Cancelling from inside its own run stops all later runs; false avoids interrupting
            // the thread that is running this code.
            if (startupTask != null) {
                startupTask.cancel(false);
                startupTask = null;
            }
        }, 1, 2, TimeUnit.SECONDS);
    }

    /**
     * Runs every intervalSeconds, the first run after one full interval; with 30, runs come at
     * about 30 s, 60 s and so on, each delay counted from the end of the previous run.
     */
    private void schedulePeriodicSend() {
        int intervalSeconds = config.getIngest().getIntervalSeconds();
        // Zero or a negative value turns off only the periodic job; the startup send can still
        // run.
        if (intervalSeconds <= 0) {
            logger.info("Gateway metrics interval is 0; scheduler disabled.");
            return;
        }

        // A periodic job that is still active is kept rather than adding a duplicate.
        if (periodicTask != null && !periodicTask.isDone()) {
            return;
        }

        periodicTask = scheduler.scheduleWithFixedDelay(() -> {
            if (!config.isEnabled() || !config.isGatewayConfigured()) {
                return;
            }
            // When there is no socket or it is not ready, a snapshot is written straight to the
            // buffer instead of sending, so no metrics are lost while disconnected.
            if (gateway == null || !gateway.isReady()) {
                bufferCurrentSnapshot();
                return;
            }

            // A failure here has already been buffered by sendSnapshot; this handler only logs it
            // and writes lastError again.
            sendOnce().exceptionally(ex -> {
                lastError.set(ex.getMessage());
                logger.warn("Failed to send periodic gateway metrics: " + ex.getMessage());
                return null;
            });
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * With a null buffer or a null payload this is a no-op, so when buffering is off, failed
     * payloads are dropped.
     */
    private void bufferPayload(Map<String, Object> payload) {
        if (walBuffer == null || payload == null) {
            return;
        }
        walBuffer.writePayload(payload);
    }

    /**
     * Builds the same payload as sendSnapshot without sending it. Nothing is buffered when there
     * is no buffer or server_id is not positive.
     */
    private void bufferCurrentSnapshot() {
        if (walBuffer == null) {
            return;
        }
        long serverId = config.getServerId();
        if (serverId <= 0) {
            return;
        }
        MetricsSnapshot snapshot = provider != null ? provider.snapshot() : MetricsSnapshot.empty();
        if (snapshotFilter != null) {
            snapshot = snapshotFilter.apply(snapshot);
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("server_id", serverId);
        payload.put("collected_at", ISO_FORMAT.format(Instant.now()));
        payload.put("online", snapshot.online());
        payload.put("max_players", snapshot.maxPlayers());
        payload.put("version", snapshot.version());
        payload.put("motd", snapshot.motd());
        payload.put("favicon", snapshot.favicon());
        payload.put("extra", snapshot.extra());
        walBuffer.writePayload(payload);
    }

    /**
     * Reads the oldest segment with no item limit and resends all of its items in parallel,
     * deleting the segment once those sends finish. An empty segment is deleted at once, with
     * nothing sent.
     */
    private void drainOneBatch() {
        if (walBuffer == null || !walBuffer.hasPending()) {
            return;
        }
        walBuffer.readOldestBatch(Integer.MAX_VALUE).ifPresent(batch -> {
            if (batch.items().isEmpty()) {
                walBuffer.deleteSegment(batch.segmentPath());
                return;
            }
            List<CompletableFuture<Void>> sends = new ArrayList<>();
            for (Map<String, Object> item : batch.items()) {
                // Buffered items are sent as stored, with their original collected_at, and are not
                // relayed to backends.
                sends.add(gateway.sendMetrics(item)
                        .exceptionally(ex -> {
                            logger.warn("Failed to drain buffered metrics: " + ex.getMessage());
                            return null;
                        }));
            }
            CompletableFuture.allOf(sends.toArray(CompletableFuture[]::new))
                    .whenComplete((v, err) -> {
                        if (err == null) {
                            walBuffer.deleteSegment(batch.segmentPath());
                        }
                    });
        });
    }
}
