/*
 * Keeps one WebSocket session to the gateway alive and carries request/response, one-way, metrics
 * and command traffic over it. A generation counter ties each socket, listener, heartbeat and
 * timer to one connection attempt; callbacks compare their attempt with it and do nothing once a
 * loss, a newer attempt or shutdown has bumped it. The listener reassembles text and hands each
 * message to the single scheduler thread, which parses frames and drives the HELLO, AUTH or
 * RESUME, READY handshake. Commands and future completions run on a cached work pool, and outgoing
 * frames are chained so they are written one at a time in call order.
 */
package dev.ua.leavepulse.verified.gateway;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * The agent's connection to the LeavePulse gateway: HELLO, AUTH or RESUME, READY, heartbeats,
 * requests with responses, one-way requests, METRICS frames and backend commands, reconnecting
 * with backoff until {@link #shutdown()}. Frames are JSON objects {@code {op, id, type, payload,
 * seq, status, error, one_way}}. Failures carry one of the fixed messages below and no cause,
 * because callers match the message.
 */
public final class GatewayWebSocketClient {
    /** CMD type with which the backend asks for a fresh metrics snapshot. */
    static final String STATE_REQUEST = "state.request";
    /**
     * A second CMD type that onCommand routes to the state request handler just like
     * STATE_REQUEST.
     */
    static final String STATE_REQUEST_ALIAS = "agent.cmd.state.request";

    /**
     * unavailableMessage picks among the next three: STOPPED after shutdown or before start,
     * NOT_CONNECTED with no current socket, NOT_READY while a socket is still handshaking.
     */
    static final String STOPPED = "Gateway stopped";
    static final String NOT_CONNECTED = "Gateway not connected";
    static final String NOT_READY = "Gateway not ready";
    static final String DISCONNECTED = "Gateway disconnected";
    static final String ERROR = "Gateway error";
    /**
     * TIMEOUT fails requests whose own deadline passed; NOT_READY and NOT_STABLE fail waiters
     * whose deadline passed.
     */
    static final String TIMEOUT = "Gateway request timeout";
    static final String NOT_STABLE = "Gateway not stable";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used when HELLO carries no numeric heartbeat_interval_ms, and by startHeartbeat while the
     * interval is still zero.
     */
    private static final long DEFAULT_HEARTBEAT_MS = 30_000L;
    /**
     * A socket that opens but sends no HELLO within this time is treated as lost and reconnected.
     */
    private static final long HELLO_TIMEOUT_MS = 10_000L;

    private final Platform platform;
    private final ConfigManager configManager;
    private final LoggerCore logger;
    private final VerifiedConfig config;
    private final GatewayCommandHandler commandHandler;
    private final String pluginVersion;
    private final String pluginPlatform;
    private final int protocolGeneration;

    /**
     * One thread runs frame handling, heartbeats, timeouts and reconnects, so frames are processed
     * in arrival order.
     */
    private final ScheduledExecutorService scheduler = TaskSchedulers.newSingleThreadScheduler("leavepulse-gateway");
    /**
     * Daemon threads for command handling and future completions, so slow handlers or caller
     * continuations do not hold up the scheduler thread.
     */
    private final ExecutorService work = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "leavepulse-gateway-work");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Request id to waiting caller; a response, error frame, timeout, write failure or session
     * loss may remove an entry, and only the path that removes it completes the future.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Guarded by the instance lock, as is stableWaiters.
     */
    private final List<CompletableFuture<Void>> readyWaiters = new ArrayList<>();
    private final List<StableWaiter> stableWaiters = new ArrayList<>();
    /**
     * Guards only sendChain, separately from the instance lock.
     */
    private final Object sendLock = new Object();

    /**
     * Volatile because it may be set from any thread and is read on the work pool in onCommand.
     */
    private volatile Supplier<CompletableFuture<GatewayCommandResult>> stateRequestHandler;
    /**
     * Tail of all writes so far; each new send is appended after it.
     */
    private CompletableFuture<Void> sendChain = CompletableFuture.completedFuture(null);

    private boolean running;
    private boolean stopped;
    /**
     * Bumped on every connect attempt, connection loss and shutdown; a callback holding an older
     * value is stale.
     */
    private int generation;
    private WebSocket socket;
    private boolean ready;
    /**
     * Wall-clock time of the last READY; stable waiters measure their window from it.
     */
    private long readySince;
    private String sessionId;
    private boolean resumeSupported;
    /**
     * Highest seq seen on any frame; sent back in heartbeats and in RESUME.
     */
    private long sequence;
    /**
     * Counts reconnects since the last READY and drives the backoff exponent.
     */
    private int reconnectAttempts;
    private long heartbeatIntervalMs;
    /**
     * Set when a heartbeat is sent and cleared by HEARTBEAT_ACK; still set at the next tick means
     * a whole interval passed without an ack.
     */
    private boolean awaitingAck;
    /**
     * One of idle, connecting, handshaking, ready, reconnecting, stopped, or auth_failed followed
     * by the error message; statusLine shows it.
     */
    private String phase = "idle";
    private ScheduledFuture<?> heartbeatTask;
    private ScheduledFuture<?> reconnectTask;
    private ScheduledFuture<?> helloTimeout;
    private ScheduledFuture<?> stableCheckTask;

    public GatewayWebSocketClient(Platform platform, ConfigManager configManager, LoggerCore logger, VerifiedConfig config,
                                  GatewayCommandHandler commandHandler, String pluginVersion, String pluginPlatform,
                                  int protocolGeneration) {
        this.platform = platform;
        this.configManager = configManager;
        this.logger = logger;
        this.config = config;
        this.commandHandler = commandHandler;
        this.pluginVersion = pluginVersion;
        this.pluginPlatform = pluginPlatform;
        this.protocolGeneration = protocolGeneration;
    }

    /**
     * Opens the first connection in the background; later calls do nothing.
     */
    public synchronized void start() {
        // After shutdown start does nothing, since the scheduler and work pool are already shut
        // down.
        if (running || stopped) {
            return;
        }
        running = true;
        scheduler.execute(this::connect);
    }

    /**
     * Closes the socket and fails everything that waits on it with "Gateway stopped". The client
     * cannot be started again.
     */
    public void shutdown() {
        WebSocket closing;
        List<CompletableFuture<Void>> waiters;
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            running = false;
            ready = false;
            phase = "stopped";
            // Bumping the generation makes every listener and timer of the current socket ignore
            // later events, including the close that follows.
            generation++;
            cancel(heartbeatTask);
            cancel(reconnectTask);
            cancel(helloTimeout);
            cancel(stableCheckTask);
            closing = socket;
            socket = null;
            // Waiters are copied here and failed after the lock is released, so their callbacks do
            // not run while it is held.
            waiters = new ArrayList<>(readyWaiters);
            readyWaiters.clear();
            stableWaiters.forEach(waiter -> waiters.add(waiter.future()));
            stableWaiters.clear();
        }
        failPending(STOPPED);
        waiters.forEach(waiter -> waiter.completeExceptionally(failure(STOPPED)));
        if (closing != null) {
            // The peer's close frame ends the handshake with a normal close; the socket is
            // aborted after it, or after two seconds without it.
            long deadline = System.currentTimeMillis() + 2000;
            try {
                // Waits up to two seconds for the close frame to be written, then until the same
                // deadline for the input side to close.
                closing.sendClose(WebSocket.NORMAL_CLOSURE, "shutdown").get(2, TimeUnit.SECONDS);
                while (!closing.isInputClosed() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException | TimeoutException error) {
                logger.debug("Gateway close not sent: " + rootMessage(error));
            }
            // Abort runs even after a clean close, releasing the connection without waiting
            // further.
            closing.abort();
        }
        // Executors are shut down only after the close exchange, since that exchange ran on the
        // caller's thread.
        scheduler.shutdown();
        work.shutdown();
    }

    public synchronized boolean isReady() {
        // Ready needs both a READY frame and a current socket; connectionLost clears both.
        return ready && socket != null;
    }

    public synchronized String statusLine() {
        return switch (phase) {
            // Example: a session abc whose highest frame seq is 42 reads ws=ready session=abc
            // seq=42.
            case "ready" -> "ws=ready session=" + sessionId + " seq=" + sequence;
            case "reconnecting" -> "ws=reconnecting (attempt " + reconnectAttempts + ")";
            default -> "ws=" + phase;
        };
    }

    /**
     * Sends one METRICS frame as given; fails at once when the session is not ready.
     */
    public CompletableFuture<Void> sendMetrics(Map<String, Object> payload) {
        // The readiness check and the send are separate steps, so a session lost in between still
        // fails, through sendFrame.
        if (!isReady()) {
            return CompletableFuture.failedFuture(failure(unavailableMessage()));
        }
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("op", GatewayProtocol.OP_METRICS);
        frame.put("payload", payload);
        return sendFrame(frame);
    }

    /**
     * Completes with the RESPONSE payload, an empty map when it has none.
     */
    public CompletableFuture<Map<String, Object>> sendRequest(String type, Map<String, Object> payload, long timeoutMs) {
        if (!isReady()) {
            return CompletableFuture.failedFuture(failure(unavailableMessage()));
        }
        // A random id pairs the RESPONSE or ERROR frame with this call.
        String id = UUID.randomUUID().toString();
        CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
        // Whichever of this timeout and a response removes the entry first completes the future;
        // the other finds nothing and does nothing.
        ScheduledFuture<?> timeout = schedule(() -> {
            Pending expired = pending.remove(id);
            if (expired != null) {
                completeLater(() -> expired.future().completeExceptionally(failure(TIMEOUT)));
            }
        }, timeoutMs);
        pending.put(id, new Pending(type, future, timeout));
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("op", GatewayProtocol.OP_REQUEST);
        frame.put("id", id);
        frame.put("type", type);
        // A null payload is sent as an empty object, so the frame always carries one.
        frame.put("payload", payload != null ? payload : Map.of());
        // Only write failures are handled here; after a successful write the entry waits for the
        // response or the timeout.
        sendFrame(frame).whenComplete((ignored, error) -> {
            if (error != null) {
                Pending failed = pending.remove(id);
                if (failed != null) {
                    cancel(failed.timeout());
                    completeLater(() -> failed.future().completeExceptionally(failure(rootMessage(error))));
                }
            }
        });
        return future;
    }

    /**
     * Completes once the frame is written; no response is awaited.
     */
    public CompletableFuture<Void> sendOneWayRequest(String type, Map<String, Object> payload, long timeoutMs) {
        if (!isReady()) {
            return CompletableFuture.failedFuture(failure(unavailableMessage()));
        }
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("op", GatewayProtocol.OP_REQUEST);
        frame.put("id", UUID.randomUUID().toString());
        frame.put("type", type);
        frame.put("one_way", true);
        frame.put("payload", payload != null ? payload : Map.of());
        CompletableFuture<Void> result = new CompletableFuture<>();
        // Nothing is stored in pending, so a later disconnect does not fail this future; the
        // timeout only bounds how long the write may take.
        ScheduledFuture<?> timeout = schedule(() -> result.completeExceptionally(failure(TIMEOUT)), timeoutMs);
        sendFrame(frame).whenComplete((ignored, error) -> {
            cancel(timeout);
            if (error != null) {
                result.completeExceptionally(failure(rootMessage(error)));
            } else {
                result.complete(null);
            }
        });
        return result;
    }

    public CompletableFuture<Void> waitForReady(long timeoutMs) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        synchronized (this) {
            // Checked under the lock so that a READY cannot slip in between the check and adding
            // the waiter; onReady drains the list under the same lock.
            if (isReady()) {
                return CompletableFuture.completedFuture(null);
            }
            if (stopped) {
                return CompletableFuture.failedFuture(failure(STOPPED));
            }
            readyWaiters.add(future);
        }
        // The future itself is the list entry, so the timeout removes exactly this waiter.
        return expireAfter(future, timeoutMs, readyWaiters, future, NOT_READY);
    }

    /**
     * Completes once the session has stayed ready for the whole window; a disconnect restarts the
     * window without failing the waiter.
     */
    public CompletableFuture<Void> waitForStableReady(long timeoutMs, long stableWindowMs) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The window counts from the latest READY, not from this call, so a session already ready
        // for longer than the window completes the waiter at once.
        StableWaiter waiter = new StableWaiter(future, stableWindowMs);
        synchronized (this) {
            if (stopped) {
                return CompletableFuture.failedFuture(failure(STOPPED));
            }
            stableWaiters.add(waiter);
            // Runs at once under the lock, so a waiter whose window has already passed is handed
            // for completion before this returns.
            scheduleStableCheck();
        }
        return expireAfter(future, timeoutMs, stableWaiters, waiter, NOT_STABLE);
    }

    /**
     * Fails the waiter with the message, and drops it from its list, unless it completes in time.
     */
    private <T> CompletableFuture<Void> expireAfter(CompletableFuture<Void> future, long timeoutMs, List<T> waiters, T entry, String message) {
        ScheduledFuture<?> timeout = schedule(() -> {
            synchronized (this) {
                // The waiter is removed before failing, so a later READY or stable check cannot
                // reach it; completing an already completed future has no effect.
                waiters.remove(entry);
            }
            future.completeExceptionally(failure(message));
        }, timeoutMs);
        // Any completion, including failure by shutdown, cancels the deadline.
        future.whenComplete((ignored, error) -> cancel(timeout));
        return future;
    }

    public void setStateRequestHandler(Supplier<CompletableFuture<GatewayCommandResult>> handler) {
        this.stateRequestHandler = handler;
    }

    public VerifiedConfig getConfig() {
        return config;
    }

    public synchronized DiagnosticsSnapshot diagnosticsSnapshot() {
        List<String> types = pending.values().stream().map(Pending::type).toList();
        // The snapshot's readyWaiterCount sums ready and stable waiters.
        return new DiagnosticsSnapshot(
                running,
                isReady(),
                socket != null,
                config.hasGatewayToken(),
                config.hasGatewayWsUrl(),
                sessionId != null,
                resumeSupported,
                reconnectAttempts,
                heartbeatIntervalMs,
                sequence,
                pending.size(),
                List.copyOf(types),
                readyWaiters.size() + stableWaiters.size(),
                heartbeatTask != null && !heartbeatTask.isDone(),
                reconnectTask != null && !reconnectTask.isDone(),
                stableCheckTask != null && !stableCheckTask.isDone(),
                pluginVersion,
                pluginPlatform,
                protocolGeneration,
                config.getServerId(),
                statusLine()
        );
    }

    /**
     * Copy of the client's state taken under its lock, for diagnostics output.
     */
    public record DiagnosticsSnapshot(
            boolean running,
            boolean ready,
            boolean socketConnected,
            boolean tokenConfigured,
            boolean wsUrlConfigured,
            boolean sessionIdPresent,
            boolean resumeSupported,
            int reconnectAttempts,
            long heartbeatIntervalMs,
            long sequence,
            int pendingRequestCount,
            List<String> pendingRequestTypes,
            int readyWaiterCount,
            boolean heartbeatScheduled,
            boolean reconnectScheduled,
            boolean stableReadyCheckScheduled,
            String pluginVersion,
            String pluginPlatform,
            int pluginProtocolGeneration,
            long serverId,
            String statusLine
    ) {
    }

    // ---- connection ---------------------------------------------------------------------------

    private void connect() {
        int attempt;
        synchronized (this) {
            if (!running) {
                return;
            }
            // Each attempt gets a fresh generation; the Listener and the failure callback below
            // carry it, so events from older sockets are ignored.
            attempt = ++generation;
            phase = "connecting";
        }
        // An unset URL becomes an empty string; any failure to open goes through the catch or the
        // future below and schedules a reconnect like any other loss.
        String url = config.getGateway().getWsUrl() != null ? config.getGateway().getWsUrl().trim() : "";
        CompletableFuture<WebSocket> opening;
        try {
            opening = http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10)).buildAsync(URI.create(url), new Listener(attempt));
        } catch (RuntimeException error) {
            connectionLost(attempt, "invalid gateway URL: " + error.getMessage(), DISCONNECTED);
            return;
        }
        // Only failures are handled here; a successful open is taken over by Listener.onOpen.
        opening.whenComplete((webSocket, error) -> {
            if (error != null) {
                connectionLost(attempt, rootMessage(error), DISCONNECTED);
            }
        });
    }

    /**
     * Ends the current socket's session: nothing is ready any more, pending requests fail, and a
     * reconnect is scheduled while the client runs.
     */
    private void connectionLost(int attempt, String reason, String pendingMessage) {
        synchronized (this) {
            // A stale attempt or a stopped client is ignored, so the several signals one loss can
            // raise, such as error, close, missed heartbeat or missing HELLO, act only once.
            if (attempt != generation || stopped) {
                return;
            }
            // Bumping the generation turns the remaining events of this socket, such as its
            // onClose after the abort, into no-ops.
            generation++;
            if (socket != null) {
                socket.abort();
            }
            socket = null;
            ready = false;
            readySince = 0;
            // Zero also tells the next socket's HELLO timeout that no HELLO has arrived yet.
            heartbeatIntervalMs = 0;
            cancel(heartbeatTask);
            cancel(helloTimeout);
            if (running) {
                scheduleReconnect(reason);
            }
        }
        // The session id and sequence are kept, so the next HELLO can offer RESUME.
        failPending(pendingMessage);
    }

    private void scheduleReconnect(String reason) {
        reconnectAttempts++;
        VerifiedConfig.Gateway gateway = config.getGateway();
        // Example with reconnectSeconds 2 and max 60: attempts 1 to 6 wait 2, 4, 8, 16, 32 and
        // then 60 seconds; a base of zero or less becomes 1, and the shift is capped at 20.
        long base = Math.max(1, gateway.getReconnectSeconds());
        long max = Math.max(base, gateway.getReconnectMaxSeconds());
        long backoff = Math.min(max, base << Math.min(20, reconnectAttempts - 1));
        // Jitter is uniform from zero up to the jitter seconds in milliseconds inclusive, for
        // example 0 to 5000 ms for 5 seconds.
        long jitterMs = gateway.getReconnectJitterSeconds() > 0
                ? ThreadLocalRandom.current().nextLong(gateway.getReconnectJitterSeconds() * 1000L + 1) : 0;
        long delayMs = backoff * 1000L + jitterMs;
        // An auth failure stays visible in statusLine while retrying.
        if (!phase.startsWith("auth_failed")) {
            phase = "reconnecting";
        }
        logger.debug("Gateway connection lost (" + reason + "); reconnecting in " + delayMs + " ms");
        reconnectTask = schedule(this::connect, delayMs);
    }

    private void onFrame(int attempt, String text) {
        Map<String, Object> frame;
        try {
            frame = MAPPER.readValue(text, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception error) {
            logger.debug("Ignoring unreadable gateway frame: " + error.getMessage());
            return;
        }
        synchronized (this) {
            // Frames from a superseded socket are dropped before they can touch the sequence.
            if (attempt != generation) {
                return;
            }
            if (frame.get("seq") instanceof Number number) {
                // A lower seq never moves the sequence back.
                sequence = Math.max(sequence, number.longValue());
            }
        }
        // A missing op becomes the text null and falls to the default branch.
        String op = String.valueOf(frame.get("op"));
        Map<String, Object> payload = map(frame.get("payload"));
        switch (op) {
            case GatewayProtocol.OP_HELLO -> onHello(attempt, payload);
            case GatewayProtocol.OP_READY -> onReady(attempt, payload);
            case GatewayProtocol.OP_ERROR -> onError(attempt, frame);
            case GatewayProtocol.OP_HEARTBEAT_ACK -> {
                synchronized (this) {
                    awaitingAck = false;
                }
            }
            case GatewayProtocol.OP_RESPONSE -> onResponse(frame, payload);
            // Commands run on the work pool so a slow handler does not hold up later frames or
            // heartbeats.
            case GatewayProtocol.OP_CMD -> work.execute(() -> onCommand(String.valueOf(frame.get("id")), String.valueOf(frame.get("type")), payload));
            case GatewayProtocol.OP_REAUTH -> onReauth(payload);
            // The server dropped the session, so it is forgotten and the client authenticates
            // afresh on this same socket.
            case GatewayProtocol.OP_INVALID_SESSION -> {
                synchronized (this) {
                    sessionId = null;
                    sequence = 0;
                    ready = false;
                }
                failPending(DISCONNECTED);
                sendAuth();
            }
            default -> logger.debug("Ignoring gateway op " + op);
        }
    }

    private void onHello(int attempt, Map<String, Object> payload) {
        Map<String, Object> resumePayload = null;
        synchronized (this) {
            cancel(helloTimeout);
            // A missing or non-numeric interval falls back to 30 seconds.
            heartbeatIntervalMs = longValue(payload.get("heartbeat_interval_ms"), DEFAULT_HEARTBEAT_MS);
            resumeSupported = Boolean.TRUE.equals(payload.get("resume_supported"));
            // RESUME is offered only when the server allows it and an earlier READY left a session
            // id, carrying the last seen seq.
            if (resumeSupported && sessionId != null) {
                resumePayload = new LinkedHashMap<>();
                resumePayload.put("token", token());
                resumePayload.put("session_id", sessionId);
                resumePayload.put("seq", sequence);
            }
            // Heartbeats start from HELLO, before READY; the interval set above also disarms the
            // HELLO timeout.
            startHeartbeat(attempt);
        }
        if (resumePayload != null) {
            // The RESUME payload is built under the lock but sent after releasing it.
            sendFrame(Map.of("op", GatewayProtocol.OP_RESUME, "payload", resumePayload));
        } else {
            sendAuth();
        }
    }

    private void sendAuth() {
        Map<String, Object> auth = new LinkedHashMap<>();
        auth.put("token", token());
        auth.put("server_id", config.getServerId());
        auth.put("plugin_version", pluginVersion);
        auth.put("plugin_platform", pluginPlatform);
        auth.put("plugin_protocol_generation", protocolGeneration);
        sendFrame(Map.of("op", GatewayProtocol.OP_AUTH, "payload", auth));
    }

    private void onReady(int attempt, Map<String, Object> payload) {
        List<CompletableFuture<Void>> waiters;
        synchronized (this) {
            // Fields that READY omits keep the values from HELLO.
            if (payload.get("session_id") != null) {
                sessionId = String.valueOf(payload.get("session_id"));
            }
            if (payload.containsKey("resume_supported")) {
                resumeSupported = Boolean.TRUE.equals(payload.get("resume_supported"));
            }
            long interval = longValue(payload.get("heartbeat_interval_ms"), heartbeatIntervalMs);
            // The heartbeat is restarted only when READY changes the interval.
            if (interval != heartbeatIntervalMs) {
                heartbeatIntervalMs = interval;
                startHeartbeat(attempt);
            }
            ready = true;
            readySince = System.currentTimeMillis();
            // A READY resets backoff, so the next loss retries after the base delay.
            reconnectAttempts = 0;
            phase = "ready";
            waiters = new ArrayList<>(readyWaiters);
            readyWaiters.clear();
            // Also starts the stable window check for waiters added before READY.
            scheduleStableCheck();
        }
        // Completions go to the work pool so continuations that call back into the client do not
        // run on the scheduler thread.
        waiters.forEach(waiter -> completeLater(() -> waiter.complete(null)));
    }

    private void onError(int attempt, Map<String, Object> frame) {
        Map<String, Object> error = map(frame.get("error"));
        String message = error.get("message") != null ? String.valueOf(error.get("message")) : ERROR;
        // An ERROR carrying the id of a pending request fails only that request.
        Pending request = frame.get("id") != null ? pending.remove(String.valueOf(frame.get("id"))) : null;
        if (request != null) {
            cancel(request.timeout());
            completeLater(() -> request.future().completeExceptionally(failure(message)));
            return;
        }
        WebSocket current;
        synchronized (this) {
            // Once ready, an ERROR without a matching request is only logged; before READY it
            // counts as a failed handshake.
            if (ready) {
                logger.warn("Gateway error: " + message);
                return;
            }
            phase = "auth_failed: " + message;
            current = socket;
        }
        logger.warn("Gateway authentication failed: " + message);
        if (current != null) {
            // The socket is closed with code 4001 and reason auth failed; connectionLost then
            // aborts it and schedules a retry.
            current.sendClose(4001, "auth failed");
        }
        connectionLost(attempt, message, DISCONNECTED);
    }

    private void onResponse(Map<String, Object> frame, Map<String, Object> payload) {
        // Responses for requests that already timed out or failed find no entry and are dropped.
        Pending request = pending.remove(String.valueOf(frame.get("id")));
        if (request == null) {
            return;
        }
        cancel(request.timeout());
        // Any status other than error completes with the payload, which map() makes an empty map
        // when absent.
        if ("error".equals(frame.get("status"))) {
            Object message = map(frame.get("error")).get("message");
            completeLater(() -> request.future().completeExceptionally(failure(message != null ? String.valueOf(message) : ERROR)));
        } else {
            completeLater(() -> request.future().complete(payload));
        }
    }

    private void onCommand(String id, String type, Map<String, Object> payload) {
        CompletableFuture<GatewayCommandResult> result;
        try {
            Supplier<CompletableFuture<GatewayCommandResult>> stateHandler = stateRequestHandler;
            // A state request goes to the registered supplier when one is set; without one it
            // reaches the command handler like any other type.
            if ((STATE_REQUEST.equals(type) || STATE_REQUEST_ALIAS.equals(type)) && stateHandler != null) {
                result = stateHandler.get();
            } else if (commandHandler == null) {
                result = CompletableFuture.completedFuture(GatewayCommandResult.unsupported("No command handler"));
            } else {
                result = commandHandler.handle(type, payload);
            }
        } catch (RuntimeException error) {
            // A handler that throws, or one that returns null below, still produces a CMD_RESULT
            // with error status for this id.
            result = CompletableFuture.completedFuture(GatewayCommandResult.error(rootMessage(error)));
        }
        if (result == null) {
            result = CompletableFuture.completedFuture(GatewayCommandResult.error("No result"));
        }
        // A failed future becomes an error result before the frame is built.
        result.exceptionally(error -> GatewayCommandResult.error(rootMessage(error))).thenAccept(outcome -> {
            Map<String, Object> frame = new LinkedHashMap<>();
            frame.put("op", GatewayProtocol.OP_CMD_RESULT);
            frame.put("id", id);
            frame.put("type", type);
            frame.put("status", outcome.status());
            frame.put("payload", outcome.payload() != null ? outcome.payload() : Map.of());
            // A result that cannot be sent is only logged, not retried.
            sendFrame(frame).exceptionally(error -> {
                logger.debug("Could not send result of " + type + ": " + rootMessage(error));
                return null;
            });
        });
    }

    /**
     * Takes a rotated token from the backend and keeps it in the config file.
     */
    private void onReauth(Map<String, Object> payload) {
        Object token = payload.get("token");
        // The token must split into exactly three dot-separated parts; the -1 limit keeps empty
        // parts, so a.b. counts as three and a..b.c as four.
        if (!(token instanceof String text) || text.split("\\.", -1).length != 3) {
            logger.warn("Ignoring REAUTH without a well-formed token");
            return;
        }
        // The in-memory token changes at once, so later AUTH and RESUME frames use it even if
        // saving fails.
        config.getGateway().setToken(text);
        // Saving runs on the platform's IO scheduler; a failure is only logged.
        platform.scheduler().supplyIo(() -> {
            configManager.save(config);
            return null;
        }).exceptionally(error -> {
            logger.warn("Could not save rotated gateway token: " + rootMessage(error));
            return null;
        });
        // The acknowledgement is sent without waiting for the save.
        sendFrame(Map.of("op", GatewayProtocol.OP_REAUTH_OK));
    }

    private void startHeartbeat(int attempt) {
        // The earlier task is cancelled first, so only one heartbeat task is scheduled at a time.
        cancel(heartbeatTask);
        long interval = heartbeatIntervalMs > 0 ? heartbeatIntervalMs : DEFAULT_HEARTBEAT_MS;
        heartbeatTask = scheduler.scheduleAtFixedRate(() -> {
            boolean missed;
            long seq;
            synchronized (this) {
                if (attempt != generation) {
                    return;
                }
                // Example with a 30 s interval: the heartbeat sent at 30 s is still unacknowledged
                // at the 60 s tick, so the connection is dropped.
                missed = awaitingAck;
                awaitingAck = true;
                seq = sequence;
            }
            if (missed) {
                WebSocket current = currentSocket();
                if (current != null) {
                    // Closed with code 4000 and reason heartbeat timeout, then dropped and
                    // retried.
                    current.sendClose(4000, "heartbeat timeout");
                }
                connectionLost(attempt, "heartbeat not acknowledged", DISCONNECTED);
                return;
            }
            sendFrame(Map.of("op", GatewayProtocol.OP_HEARTBEAT, "payload", Map.of("seq", seq)));
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Completes the stable waiters whose window has passed and schedules a check for the next one.
     * Called under the client's lock.
     */
    private void scheduleStableCheck() {
        cancel(stableCheckTask);
        stableCheckTask = null;
        // Nothing is scheduled while not ready; the next READY calls this again and the window
        // restarts.
        if (!ready || stableWaiters.isEmpty()) {
            return;
        }
        // Example: ready for 4 s with windows of 3 s and 10 s; the first completes now and the
        // check runs again in 6 s.
        long readyFor = System.currentTimeMillis() - readySince;
        long nextDue = Long.MAX_VALUE;
        List<StableWaiter> due = new ArrayList<>();
        for (StableWaiter waiter : stableWaiters) {
            if (readyFor >= waiter.windowMs()) {
                due.add(waiter);
            } else {
                nextDue = Math.min(nextDue, waiter.windowMs() - readyFor);
            }
        }
        stableWaiters.removeAll(due);
        due.forEach(waiter -> completeLater(() -> waiter.future().complete(null)));
        if (nextDue != Long.MAX_VALUE) {
            // The rescheduled check takes the lock again because it runs later on the scheduler
            // thread.
            stableCheckTask = schedule(() -> {
                synchronized (this) {
                    scheduleStableCheck();
                }
            }, nextDue);
        }
    }

    // ---- sending ------------------------------------------------------------------------------

    /**
     * Writes one frame after every earlier one, since the socket takes one text at a time.
     */
    private CompletableFuture<Void> sendFrame(Map<String, Object> frame) {
        String text;
        try {
            // Serialization comes before the socket check, so a frame that cannot be written fails
            // with its own message even when disconnected.
            text = MAPPER.writeValueAsString(frame);
        } catch (Exception error) {
            return CompletableFuture.failedFuture(failure("Gateway frame not serializable: " + error.getMessage()));
        }
        // The socket is captured once, so a frame queued behind a slow write still goes to this
        // socket even if a reconnect has replaced it.
        WebSocket current = currentSocket();
        if (current == null) {
            return CompletableFuture.failedFuture(failure(unavailableMessage()));
        }
        synchronized (sendLock) {
            // The previous send's failure is swallowed, so one failed write does not fail every
            // later frame.
            CompletableFuture<Void> next = sendChain.handle((ignored, error) -> null)
                    .thenCompose(ignored -> current.sendText(text, true))
                    .handle((ignored, error) -> {
                        if (error != null) {
                            // Every write failure is reported as DISCONNECTED; the underlying
                            // reason is dropped.
                            throw failure(DISCONNECTED);
                        }
                        return null;
                    });
            sendChain = next;
            return next;
        }
    }

    private synchronized WebSocket currentSocket() {
        return socket;
    }

    private synchronized String unavailableMessage() {
        if (stopped || !running) {
            return STOPPED;
        }
        return socket == null ? NOT_CONNECTED : NOT_READY;
    }

    private String token() {
        String token = config.getGateway().getToken();
        // An unset token is sent as an empty string.
        return token != null ? token.trim() : "";
    }

    private void failPending(String message) {
        // Each id is removed before completing, so a request a response has just taken is skipped
        // rather than completed twice.
        for (String id : List.copyOf(pending.keySet())) {
            Pending request = pending.remove(id);
            if (request != null) {
                cancel(request.timeout());
                completeLater(() -> request.future().completeExceptionally(failure(message)));
            }
        }
    }

    /**
     * Runs completions off the socket's thread, since callers chain further gateway calls on them.
     */
    private void completeLater(Runnable completion) {
        try {
            work.execute(completion);
        } catch (RuntimeException rejected) {
            // Once the work pool is shut down, the completion runs on the calling thread instead.
            completion.run();
        }
    }

    private ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        try {
            // Negative delays run at once; this returns null after scheduler shutdown, which
            // cancel accepts.
            return scheduler.schedule(task, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
        } catch (RuntimeException rejected) {
            return null;
        }
    }

    private static void cancel(ScheduledFuture<?> task) {
        if (task != null) {
            // Running tasks are not interrupted.
            task.cancel(false);
        }
    }

    private static IllegalStateException failure(String message) {
        return new IllegalStateException(message);
    }

    private static String rootMessage(Throwable error) {
        Throwable root = error;
        // Walks to the innermost cause and stops at a cause that points to itself; a
        // CompletionException wrapping an IOException reports the IOException's message.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        // Copies into a new map; anything other than a map, including null, becomes an empty map.
        return value instanceof Map<?, ?> map ? new HashMap<>((Map<String, Object>) map) : new HashMap<>();
    }

    private static long longValue(Object value, long fallback) {
        return value instanceof Number number ? number.longValue() : fallback;
    }

    /**
     * The type is kept for diagnostics; the timeout is cancelled by whichever path completes the
     * future.
     */
    private record Pending(String type, CompletableFuture<Map<String, Object>> future, ScheduledFuture<?> timeout) {
    }

    /**
     * windowMs is measured against readySince, not against when the waiter was added.
     */
    private record StableWaiter(CompletableFuture<Void> future, long windowMs) {
    }

    private final class Listener implements WebSocket.Listener {
        private final int attempt;
        /**
         * Collects the parts of a text message until its last part arrives.
         */
        private final StringBuilder buffer = new StringBuilder();

        private Listener(int attempt) {
            this.attempt = attempt;
        }

        /**
         * The socket becomes current before its first frame can arrive.
         */
        @Override
        public void onOpen(WebSocket webSocket) {
            synchronized (GatewayWebSocketClient.this) {
                // A socket that opens after shutdown, or after its attempt was superseded, is
                // aborted instead of installed.
                if (attempt != generation || !running) {
                    webSocket.abort();
                    return;
                }
                socket = webSocket;
                phase = "handshaking";
                awaitingAck = false;
                // Fires only if no HELLO has set a heartbeat interval on this attempt.
                helloTimeout = schedule(() -> {
                    synchronized (GatewayWebSocketClient.this) {
                        if (attempt != generation || heartbeatIntervalMs > 0) {
                            return;
                        }
                    }
                    connectionLost(attempt, "no HELLO from gateway", DISCONNECTED);
                }, HELLO_TIMEOUT_MS);
            }
            // The listener asks for one message part at a time; onText asks for the next.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            buffer.append(data);
            if (last) {
                String text = buffer.toString();
                buffer.setLength(0);
                try {
                    // Each complete message goes to the scheduler thread, keeping frames in order
                    // and off the socket's thread.
                    scheduler.execute(() -> onFrame(attempt, text));
                } catch (RuntimeException rejected) {
                    // The client is shutting down.
                }
            }
            // Demand is renewed after every part, partial ones included, or no further data would
            // arrive.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Example: a close with code 1000 and reason bye is reported as closed 1000 bye.
            connectionLost(attempt, "closed " + statusCode + (reason != null && !reason.isBlank() ? " " + reason : ""), DISCONNECTED);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            logger.debug("Gateway transport error: " + rootMessage(error));
            // Transport errors fail pending requests with ERROR rather than DISCONNECTED.
            connectionLost(attempt, ERROR, ERROR);
        }
    }
}
