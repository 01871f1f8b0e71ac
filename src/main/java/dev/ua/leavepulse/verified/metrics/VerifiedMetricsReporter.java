/*
 * Collects a metrics snapshot and posts it, together with any relayed backend samples, to the
 * verified ingest endpoint. start cancels any prior schedule, optionally sends once at once, and
 * then runs sendSafe at a fixed rate on one dedicated thread. Each send runs sendOnce, then
 * sendSnapshot, the optional filter, building the point, an optional relay collect, and finally
 * sendBatch. lastSentAt and lastError come from the caller and are updated when each post
 * completes, so other code can read the latest status. The scheduler is never recreated, so
 * shutdown must be the last call.
 */
package dev.ua.leavepulse.verified.metrics;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.relay.BackendRelay;
import dev.ua.leavepulse.verified.relay.BackendSnapshot;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public final class VerifiedMetricsReporter {
    private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ISO_INSTANT;

    private final LoggerCore logger;
    private final VerifiedConfig config;
    private final MagicHttpClient client;
    private final MetricsProvider provider;
    private final AtomicReference<Instant> lastSentAt;
    /**
     * Empty string after a successful post; otherwise the message of the latest failure.
     */
    private final AtomicReference<String> lastError;
    private final Function<MetricsSnapshot, MetricsSnapshot> snapshotFilter;

    private final ScheduledExecutorService scheduler;
    /**
     * Volatile so a relay set from another thread is seen by the scheduler thread.
     */
    private volatile BackendRelay backendRelay;
    private ScheduledFuture<?> task;

    public VerifiedMetricsReporter(
            LoggerCore logger,
            VerifiedConfig config,
            MagicHttpClient client,
            MetricsProvider provider,
            AtomicReference<Instant> lastSentAt,
            AtomicReference<String> lastError,
            Function<MetricsSnapshot, MetricsSnapshot> snapshotFilter
    ) {
        this.logger = logger;
        this.config = config;
        this.client = client;
        this.provider = provider;
        this.lastSentAt = lastSentAt;
        this.lastError = lastError;
        this.snapshotFilter = snapshotFilter;
        this.scheduler = TaskSchedulers.newSingleThreadScheduler("leavepulse-verified-metrics");
    }

    public void start() {
        // Stopping first keeps repeated start calls from leaving two schedules running.
        stop();
        if (!config.isEnabled()) {
            logger.info("Verified metrics disabled in config.");
            return;
        }
        if (config.getIngest().isSendOnStartup()) {
            // This handler also catches failures from before any post, such as a missing
            // server_id, which sendBatch never sees.
            sendOnce().exceptionally(error -> {
                lastError.set(error.getMessage());
                logger.warn("Failed to send startup verified metrics: " + error.getMessage());
                return null;
            });
        }
        int interval = config.getIngest().getIntervalSeconds();
        // A zero or negative interval disables only the schedule; the startup send above has
        // already been issued.
        if (interval <= 0) {
            logger.info("Verified metrics interval is 0; scheduler disabled.");
            return;
        }
        // The first scheduled run comes one full interval after start, separate from the startup
        // send.
        task = scheduler.scheduleAtFixedRate(this::sendSafe, interval, interval, TimeUnit.SECONDS);
    }

    public void stop() {
        if (task != null) {
            // cancel(false) lets a send that is already running finish.
            task.cancel(false);
            task = null;
        }
    }

    public void shutdown() {
        stop();
        scheduler.shutdown();
    }

    public CompletableFuture<VerifiedIngestResponse> sendOnce() {
        // Without a provider, an empty snapshot is still posted under this server's id.
        MetricsSnapshot snapshot = provider != null ? provider.snapshot() : MetricsSnapshot.empty();
        return sendSnapshot(snapshot);
    }

    public void setBackendRelay(BackendRelay relay) {
        this.backendRelay = relay;
    }

    public CompletableFuture<VerifiedIngestResponse> sendSnapshot(MetricsSnapshot snapshot) {
        // Disabled config and a missing server id return failed futures instead of throwing.
        if (!config.isEnabled()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Verified metrics disabled"));
        }
        long serverId = config.getServerId();
        if (serverId <= 0) {
            return CompletableFuture.failedFuture(new IllegalStateException("server_id is not configured"));
        }
        MetricsSnapshot payload = snapshot != null ? snapshot : MetricsSnapshot.empty();
        // The filter keeps state, so each call advances its cadence even if the later post fails;
        // entries dropped or sent here are not retried early.
        if (snapshotFilter != null) {
            payload = snapshotFilter.apply(payload);
        }
        String now = ISO_FORMAT.format(Instant.now());
        // Country fields are always sent as empty strings.
        VerifiedIngestPoint point = new VerifiedIngestPoint(
                serverId,
                now,
                payload.online(),
                payload.maxPlayers(),
                payload.version(),
                payload.motd(),
                payload.favicon(),
                "",
                "",
                payload.extra()
        );

        // The volatile field is read once, so the check and the collect use the same relay.
        BackendRelay relay = backendRelay;
        if (relay != null && relay.mappedCount() > 0) {
            return relay.collect()
                    .exceptionally(error -> {
                        logger.warn("Backend relay collect failed: " + error.getMessage());
                        return List.<BackendSnapshot>of();
                    })
                    .thenCompose(backendSnapshots -> {
                        // This server's point is always first, followed by one point per backend.
                        List<VerifiedIngestPoint> items = new ArrayList<>();
                        items.add(point);
                        if (backendSnapshots != null) {
                            // All backend points share one timestamp taken after collection, which
                            // can differ from this server's point.
                            String collectedAt = ISO_FORMAT.format(Instant.now());
                            for (BackendSnapshot backend : backendSnapshots) {
                                // Backend favicon and country fields are sent empty, and backend
                                // extras bypass the cadence filter.
                                items.add(new VerifiedIngestPoint(
                                        backend.serverId(),
                                        collectedAt,
                                        backend.online(),
                                        backend.maxPlayers(),
                                        backend.version(),
                                        backend.motd(),
                                        "",
                                        "",
                                        "",
                                        backend.extra()
                                ));
                            }
                        }
                        return sendBatch(new VerifiedIngestBatch(items));
                    });
        }

        return sendBatch(new VerifiedIngestBatch(List.of(point)));
    }

    private CompletableFuture<VerifiedIngestResponse> sendBatch(VerifiedIngestBatch batch) {
        // whenComplete passes the original outcome through, so callers still see a failure after
        // it has been recorded.
        return client.postJsonAsync("/monitoring/ingest/verified", batch, VerifiedIngestResponse.class)
                .whenComplete((response, error) -> {
                    if (error != null) {
                        lastError.set(error.getMessage());
                        logger.warn("Failed to send verified metrics: " + error.getMessage());
                    } else {
                        lastError.set("");
                        lastSentAt.set(Instant.now());
                        // The accepted count is logged only when payload debug logging is enabled.
                        if (config.getUtils().isDebugLogPayload()) {
                            logger.info("Verified metrics sent: accepted=" + response.accepted());
                        }
                    }
                });
    }

    private void sendSafe() {
        // Discards the future's failure and returns without waiting for the post; failed posts are
        // already recorded by sendBatch.
        sendOnce().exceptionally(error -> null);
    }
}
