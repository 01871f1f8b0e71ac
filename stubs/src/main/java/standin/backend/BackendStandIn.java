// Stand-in for the LeavePulse backend (HTTP API, auth keys, update service and gateway WebSocket), on loopback.
package standin.backend;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * A small backend on loopback that answers the mod from its own state: link codes it issued,
 * RS256 tokens it signed, enrolled environment keys, challenges, proofs, joins, PIN accounts,
 * whitelist entries and applications, and an update it was given. The gateway listens on the HTTP
 * port plus one. Every operator action is a method, so a test in the same JVM can drive it.
 */
public final class BackendStandIn implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final ObjectMapper CANONICAL = new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    private static final String KID = "standin-k1";

    private final KeyPair authKey;
    private final KeyPair updateKey;
    private final HttpServer http;
    private final Gateway gateway;
    private final Consumer<String> out;
    private final AtomicLong ids = new AtomicLong(100);

    private final Map<String, Long> linkCodes = new ConcurrentHashMap<>();
    private final Map<Long, Environment> environments = new ConcurrentHashMap<>();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> proofs = new ConcurrentHashMap<>();
    private final Map<String, Long> playtime = new ConcurrentHashMap<>();
    private final Map<String, Long> joinedAt = new ConcurrentHashMap<>();
    /** Lower-case player name to the id it was last seen with. */
    private final Map<String, String> playerIds = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> whitelistEntries = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, Object>> applications = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Map<String, Object>>> commandResults = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> metrics = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> ingested = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> requests = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> reports = new CopyOnWriteArrayList<>();
    private volatile boolean whitelistEnabled;
    private volatile String enforcementMode = "kick";
    private volatile Update offeredUpdate;
    private volatile boolean offline;

    private record Environment(long serverId, long environmentId, String keyId, PublicKey publicKey) {
    }

    private record Account(String pin, List<String> trustedIps) {
    }

    private record Update(String version, byte[] jar, String sha256) {
    }

    public BackendStandIn(int httpPort, Consumer<String> out) throws Exception {
        this.out = out;
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        this.authKey = rsa.generateKeyPair();
        this.updateKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        this.http.createContext("/", this::handleHttp);
        this.http.setExecutor(Executors.newCachedThreadPool());
        this.http.start();
        this.gateway = new Gateway(new InetSocketAddress("127.0.0.1", http.getAddress().getPort() + 1));
        this.gateway.setReuseAddr(true);
        this.gateway.start();
        this.gateway.started.get();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + gateway.getPort() + "/agent/ws";
    }

    /** The update signing key, as the mod's auto_update.public_key wants it. */
    public String updatePublicKey() {
        return Base64.getEncoder().encodeToString(updateKey.getPublic().getEncoded());
    }

    // ---- operator ------------------------------------------------------------------------------

    /** A one-time link code for a new server id. */
    public String issueLinkCode() {
        String code = "LINK-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        linkCodes.put(code, ids.incrementAndGet());
        return code;
    }

    /** A verification code for the named player. */
    public String issueChallenge(String playerName) {
        String code = "V" + UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        challenges.put(code, playerName.toLowerCase());
        return code;
    }

    public long addApplication(String nick, String uuid, String answer) {
        long id = ids.incrementAndGet();
        Map<String, Object> application = new LinkedHashMap<>();
        application.put("id", id);
        application.put("status", "pending");
        application.put("created_at", Instant.now().toString());
        application.put("auto_approved", false);
        application.put("minecraft_account_type", "official");
        application.put("minecraft_nick", nick);
        application.put("minecraft_uuid", uuid != null ? uuid : offlineUuid(nick));
        application.put("discord_name", nick.toLowerCase() + "#0001");
        application.put("payload", Map.of("why", answer != null ? answer : ""));
        applications.put(id, application);
        return id;
    }

    public void setWhitelist(boolean enabled, String mode) {
        whitelistEnabled = enabled;
        if (mode != null) {
            enforcementMode = mode;
        }
    }

    /** Sends a CMD to the connected mod; completes with its CMD_RESULT frame. */
    public CompletableFuture<Map<String, Object>> pushCommand(String type, Map<String, Object> payload) {
        String id = "c-" + ids.incrementAndGet();
        CompletableFuture<Map<String, Object>> result = new CompletableFuture<>();
        commandResults.put(id, result);
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("op", "CMD");
        frame.put("id", id);
        frame.put("type", type);
        frame.put("payload", payload != null ? payload : Map.of());
        if (!gateway.sendToAgents(frame)) {
            commandResults.remove(id);
            result.completeExceptionally(new IllegalStateException("no agent connected"));
        }
        return result;
    }

    /** Offers this jar as a newer build; the manifest is signed with the update key. */
    public void offerUpdate(String version, Path jar) throws Exception {
        byte[] bytes = Files.readAllBytes(jar);
        offeredUpdate = new Update(version, bytes, sha256(bytes));
    }

    /** While offline the gateway turns every connection away, as a backend that is down does. */
    public void setOffline(boolean down) {
        offline = down;
        if (down) {
            gateway.authenticated.keySet().forEach(socket -> socket.close(1001, "going away"));
        }
    }

    public List<Map<String, Object>> metrics() {
        return metrics;
    }

    public List<Map<String, Object>> ingested() {
        return ingested;
    }

    public List<Map<String, Object>> requests() {
        return requests;
    }

    public List<Map<String, Object>> reports() {
        return reports;
    }

    public boolean agentConnected() {
        return !gateway.authenticated.isEmpty();
    }

    @Override
    public void close() throws Exception {
        http.stop(0);
        gateway.stop(1000);
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handleHttp(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] raw = exchange.getRequestBody().readAllBytes();
        out.accept("[http] " + method + " " + exchange.getRequestURI() + (raw.length > 0 ? " " + new String(raw, StandardCharsets.UTF_8) : ""));
        try {
            Map<String, Object> body = raw.length > 0 ? JSON.readValue(raw, new TypeReference<>() {
            }) : Map.of();
            String bearer = bearer(exchange);
            if (path.equals("/servers/verification/plugin/exchange")) {
                Long serverId = linkCodes.remove(String.valueOf(body.get("code")).trim());
                if (serverId == null) {
                    reply(exchange, 404, Map.of("title", "Not found", "detail", "Unknown or used link code"));
                    return;
                }
                reply(exchange, 200, Map.of("token", signToken(serverId), "token_type", "Bearer",
                        "expires_in", 31_536_000, "server_id", serverId, "ws_url", wsUrl()));
            } else if (path.equals("/auth/.well-known/jwks.json")) {
                RSAPublicKey key = (RSAPublicKey) authKey.getPublic();
                reply(exchange, 200, Map.of("keys", List.of(Map.of("kty", "RSA", "kid", KID, "alg", "RS256",
                        "n", b64url(unsigned(key.getModulus().toByteArray())), "e", b64url(unsigned(key.getPublicExponent().toByteArray()))))));
            } else if (path.equals("/servers/plugin/verification/enroll")) {
                long serverId = requireServer(bearer);
                PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(String.valueOf(body.get("public_key")))));
                Environment existing = environments.get(serverId);
                long environmentId = existing != null ? existing.environmentId() : ids.incrementAndGet();
                Environment environment = new Environment(serverId, environmentId, "env-" + environmentId + "-k" + ids.incrementAndGet(), publicKey);
                environments.put(serverId, environment);
                reply(exchange, 200, Map.of("project_id", serverId + 1000, "environment_id", environmentId,
                        "authority_status", "active", "active_key_id", environment.keyId(),
                        "approved_capabilities", body.getOrDefault("requested_capabilities", List.of())));
            } else if (path.equals("/servers/plugin/verification/proof/submit")) {
                submitProof(exchange, requireServer(bearer), body);
            } else if (path.equals("/servers/plugin/player-stats")) {
                requireServer(bearer);
                reply(exchange, 200, playerStats(query.getOrDefault("minecraft_uuid", ""), query.get("minecraft_nick")));
            } else if (path.matches("/servers/\\d+")) {
                requireServer(bearer);
                String id = path.substring("/servers/".length());
                reply(exchange, 200, Map.of("id", Long.parseLong(id), "name", "server-" + id, "project_name", "Stand-in project"));
            } else if (path.equals("/monitoring/ingest/verified")) {
                List<?> items = body.get("items") instanceof List<?> list ? list : List.of();
                items.forEach(item -> ingested.add(JSON.convertValue(item, new TypeReference<Map<String, Object>>() {
                })));
                reply(exchange, 200, Map.of("accepted", items.size()));
            } else if (path.equals("/updates/v1/verified/manifest")) {
                reply(exchange, 200, manifest(query));
            } else if (path.startsWith("/updates/v1/verified/download/")) {
                Update update = offeredUpdate;
                if (update == null) {
                    reply(exchange, 404, Map.of("title", "No update offered"));
                    return;
                }
                exchange.sendResponseHeaders(200, update.jar().length);
                exchange.getResponseBody().write(update.jar());
                exchange.close();
            } else if (path.equals("/updates/v1/verified/report")) {
                reports.add(body);
                reply(exchange, 200, Map.of());
            } else if (path.equals("/avatar.png")) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, 0xFF8B5CF6);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            } else {
                reply(exchange, 404, Map.of("title", "Not found"));
            }
        } catch (SecurityException denied) {
            reply(exchange, 401, Map.of("title", "Unauthorized", "detail", denied.getMessage()));
        } catch (Exception error) {
            reply(exchange, 400, Map.of("title", "Bad request", "detail", String.valueOf(error.getMessage())));
        }
    }

    private void submitProof(HttpExchange exchange, long serverId, Map<String, Object> body) throws Exception {
        Environment environment = environments.get(serverId);
        String code = String.valueOf(body.get("challenge_id"));
        String player = challenges.get(code);
        if (environment == null) {
            reply(exchange, 409, Map.of("title", "Environment not configured", "detail", "Server not configured for verification"));
            return;
        }
        if (player == null) {
            reply(exchange, 400, Map.of("title", "Invalid code", "detail", "Invalid verification code"));
            return;
        }
        if (!player.equalsIgnoreCase(String.valueOf(body.get("logical_player_name")))) {
            reply(exchange, 400, Map.of("title", "UUID mismatch", "detail", "The code's player uuid does not match"));
            return;
        }
        TreeMap<String, Object> canonical = new TreeMap<>(body);
        canonical.remove("signature");
        canonical.values().removeIf(value -> value == null);
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(environment.publicKey());
        verifier.update(CANONICAL.writeValueAsString(canonical).getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(String.valueOf(body.get("signature"))))) {
            reply(exchange, 400, Map.of("title", "Bad signature", "detail", "Proof signature is invalid"));
            return;
        }
        challenges.remove(code);
        Map<String, Object> proof = new LinkedHashMap<>();
        proof.put("proof_id", ids.incrementAndGet());
        proof.put("proof_scope", "project");
        proof.put("proof_state", "possession_proven");
        proof.put("link_status", "active");
        proof.put("canonical_player_id", body.get("canonical_player_id"));
        proofs.put(String.valueOf(body.get("canonical_player_id")).toLowerCase(), proof);
        playerIds.put(player, String.valueOf(body.get("canonical_player_id")).toLowerCase());
        reply(exchange, 200, proof);
    }

    /** By uuid; by the nick when one is given and no player has that uuid. */
    private Map<String, Object> playerStats(String uuid, String nick) {
        String key = uuid.toLowerCase();
        if (nick != null && !proofs.containsKey(key) && !playtime.containsKey(key) && !joinedAt.containsKey(key)) {
            key = playerIds.getOrDefault(nick.toLowerCase(), key);
        }
        Map<String, Object> proof = proofs.get(key);
        long seconds = playtime.getOrDefault(key, 0L);
        Long since = joinedAt.get(key);
        if (since != null) {
            seconds += (System.currentTimeMillis() - since) / 1000;
        }
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("found", proof != null);
        stats.put("total_playtime_seconds", seconds);
        stats.put("server_playtime_seconds", seconds);
        stats.put("source", "standin");
        stats.put("proof_scope", proof != null ? proof.get("proof_scope") : null);
        stats.put("proof_state", proof != null ? proof.get("proof_state") : "unverified");
        stats.put("link_status", proof != null ? proof.get("link_status") : "unlinked");
        stats.put("named_servers", Map.of("lobby", seconds));
        return stats;
    }

    private Map<String, Object> manifest(Map<String, String> query) throws Exception {
        Update update = offeredUpdate;
        String version = update != null ? update.version() : query.getOrDefault("current_version", "0.0.0");
        String sha = update != null ? update.sha256() : "0".repeat(64);
        String channel = query.getOrDefault("channel", "stable").toLowerCase();
        String platform = query.getOrDefault("platform", "neoforge").toLowerCase();
        String artifactId = "leavepulse-verified-" + version;
        String fileName = artifactId + ".jar";
        String signed = String.join("\n", "leavepulse-update-manifest:v1", "version=" + version, "channel=" + channel,
                "platform=" + platform, "artifact_id=" + artifactId, "file_name=" + fileName, "sha256=" + sha);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(updateKey.getPrivate());
        signer.update(signed.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("version", version);
        manifest.put("channel", channel);
        manifest.put("platform", platform);
        manifest.put("artifact_id", artifactId);
        manifest.put("file_name", fileName);
        manifest.put("sha256", sha);
        manifest.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
        manifest.put("signature_version", "v1");
        return manifest;
    }

    // ---- tokens --------------------------------------------------------------------------------

    private String signToken(long serverId) throws Exception {
        long now = Instant.now().getEpochSecond();
        String header = b64url(JSON.writeValueAsBytes(Map.of("alg", "RS256", "kid", KID, "typ", "JWT")));
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", "leavepulse-auth");
        claims.put("aud", List.of("gateway"));
        claims.put("type", "ws_access");
        claims.put("server_id", serverId);
        claims.put("sub", String.valueOf(serverId));
        claims.put("iat", now);
        claims.put("nbf", now - 5);
        claims.put("exp", now + 365L * 24 * 3600);
        String input = header + "." + b64url(JSON.writeValueAsBytes(claims));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(authKey.getPrivate());
        signer.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + b64url(signer.sign());
    }

    /** The server id of a token this backend signed and that is still valid. */
    private long verifyToken(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                throw new SecurityException("malformed token");
            }
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(authKey.getPublic());
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                throw new SecurityException("bad token signature");
            }
            Map<String, Object> claims = JSON.readValue(Base64.getUrlDecoder().decode(parts[1]), new TypeReference<>() {
            });
            if (((Number) claims.get("exp")).longValue() <= Instant.now().getEpochSecond()) {
                throw new SecurityException("token expired");
            }
            return ((Number) claims.get("server_id")).longValue();
        } catch (SecurityException denied) {
            throw denied;
        } catch (Exception error) {
            throw new SecurityException("malformed token");
        }
    }

    private long requireServer(String bearer) {
        if (bearer == null || bearer.isBlank()) {
            throw new SecurityException("missing bearer token");
        }
        return verifyToken(bearer);
    }

    // ---- gateway -------------------------------------------------------------------------------

    private final class Gateway extends WebSocketServer {
        private final CompletableFuture<Void> started = new CompletableFuture<>();
        private final Map<WebSocket, Long> authenticated = new ConcurrentHashMap<>();

        private Gateway(InetSocketAddress address) {
            super(address);
        }

        boolean sendToAgents(Map<String, Object> frame) {
            authenticated.keySet().forEach(socket -> send(socket, frame));
            return !authenticated.isEmpty();
        }

        private void send(WebSocket socket, Map<String, Object> frame) {
            try {
                socket.send(JSON.writeValueAsString(frame));
            } catch (Exception error) {
                out.accept("[ws] send failed: " + error.getMessage());
            }
        }

        @Override
        public void onStart() {
            started.complete(null);
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            if (offline) {
                socket.close(1013, "offline");
                return;
            }
            out.accept("[ws] agent connected");
            send(socket, Map.of("op", "HELLO", "payload", Map.of("heartbeat_interval_ms", 30_000, "resume_supported", false)));
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            authenticated.remove(socket);
            out.accept("[ws] agent disconnected " + code + " " + reason);
        }

        @Override
        public void onError(WebSocket socket, Exception error) {
            out.accept("[ws] error: " + error.getMessage());
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            out.accept("[ws] <- " + text);
            try {
                Map<String, Object> frame = JSON.readValue(text, new TypeReference<>() {
                });
                Map<String, Object> payload = map(frame.get("payload"));
                switch (String.valueOf(frame.get("op"))) {
                    case "AUTH" -> {
                        try {
                            long serverId = verifyToken(String.valueOf(payload.get("token")));
                            authenticated.put(socket, serverId);
                            send(socket, Map.of("op", "READY", "payload", Map.of("session_id", "s-" + ids.incrementAndGet(),
                                    "server_id", serverId, "resume_supported", false)));
                        } catch (SecurityException denied) {
                            send(socket, Map.of("op", "ERROR", "error", Map.of("code", "auth_failed", "message", denied.getMessage())));
                            socket.close(4001, "auth failed");
                        }
                    }
                    case "RESUME" -> send(socket, Map.of("op", "INVALID_SESSION", "payload", Map.of("resumable", false)));
                    case "HEARTBEAT" -> send(socket, Map.of("op", "HEARTBEAT_ACK"));
                    case "METRICS" -> onMetrics(payload);
                    case "REQUEST" -> {
                        if (!authenticated.containsKey(socket)) {
                            return;
                        }
                        Map<String, Object> record = new LinkedHashMap<>(payload);
                        record.put("_type", frame.get("type"));
                        requests.add(record);
                        Map<String, Object> response = answer(String.valueOf(frame.get("type")), payload);
                        if (!Boolean.TRUE.equals(frame.get("one_way"))) {
                            Map<String, Object> reply = new LinkedHashMap<>();
                            reply.put("op", "RESPONSE");
                            reply.put("id", frame.get("id"));
                            reply.put("type", frame.get("type"));
                            reply.put("status", "ok");
                            reply.put("payload", response);
                            send(socket, reply);
                        }
                    }
                    case "CMD_RESULT" -> {
                        CompletableFuture<Map<String, Object>> waiting = commandResults.remove(String.valueOf(frame.get("id")));
                        if (waiting != null) {
                            waiting.complete(frame);
                        }
                    }
                    default -> {
                        // REAUTH_OK and unknown ops need no answer.
                    }
                }
            } catch (Exception error) {
                out.accept("[ws] bad frame: " + error.getMessage());
            }
        }
    }

    private void onMetrics(Map<String, Object> payload) {
        metrics.add(payload);
        if ("whitelist.import".equals(payload.get("type")) && payload.get("entries") instanceof List<?> entries) {
            for (Object item : entries) {
                Map<String, Object> entry = map(item);
                String uuid = String.valueOf(entry.get("minecraft_uuid"));
                whitelistEntries.put(uuid, entry(uuid, String.valueOf(entry.get("minecraft_nick"))));
            }
        }
        Map<String, Object> extra = map(payload.get("extra"));
        recordPresence(extra.get("event_type"), extra.get("player_id"), extra.get("player_name"));
    }

    /** Playtime from the join and leave events it is told of, by samples or bridge events. */
    private void recordPresence(Object eventType, Object player, Object name) {
        if (player == null) {
            return;
        }
        String key = String.valueOf(player).toLowerCase();
        if (name != null) {
            playerIds.put(String.valueOf(name).toLowerCase(), key);
        }
        if ("player_join".equals(eventType)) {
            joinedAt.putIfAbsent(key, System.currentTimeMillis());
        } else if ("player_leave".equals(eventType)) {
            Long since = joinedAt.remove(key);
            if (since != null) {
                playtime.merge(key, (System.currentTimeMillis() - since) / 1000, Long::sum);
            }
        }
    }

    /** The RESPONSE payload of a REQUEST, from this backend's state; one-way types are only recorded. */
    private Map<String, Object> answer(String type, Map<String, Object> payload) {
        String uuid = String.valueOf(payload.get("minecraft_uuid"));
        String ip = String.valueOf(payload.getOrDefault("ip_address", ""));
        Account account = accounts.get(uuid);
        switch (type) {
            case "bridge.event":
                recordPresence(payload.get("event_type"), payload.get("player_id"), payload.get("player_name"));
                return Map.of();
            case "auth.check":
                return Map.of("needs_auth", true, "has_pin", account != null, "trusted", account != null && account.trustedIps().contains(ip));
            case "auth.register":
                if (account != null) {
                    return Map.of("ok", false, "error_code", "already_registered", "error_message", "Already registered");
                }
                accounts.put(uuid, new Account(String.valueOf(payload.get("pin")), new CopyOnWriteArrayList<>(List.of(ip))));
                return Map.of("ok", true);
            case "auth.login":
                if (account == null || !account.pin().equals(String.valueOf(payload.get("pin")))) {
                    return Map.of("ok", false, "error_code", "wrong_pin", "error_message", "Wrong PIN");
                }
                account.trustedIps().add(ip);
                return Map.of("ok", true);
            case "auth.change_pin":
                if (account == null || !account.pin().equals(String.valueOf(payload.get("old_pin")))) {
                    return Map.of("ok", false, "error_code", "wrong_pin", "error_message", "Wrong PIN");
                }
                accounts.put(uuid, new Account(String.valueOf(payload.get("new_pin")), account.trustedIps()));
                return Map.of("ok", true);
            case "whitelist.config":
                Map<String, Object> config = new LinkedHashMap<>();
                config.put("enabled", whitelistEnabled);
                config.put("enforcement_mode", enforcementMode);
                config.put("restrict_chat", true);
                config.put("scope_type", "server");
                config.put("form_id", "form-1");
                config.put("form_name", "Whitelist");
                config.put("form_fields", List.of(Map.of("key", "why", "label", "Why do you want to join?", "field_type", "text", "required", true, "order", 1)));
                config.put("entries", new ArrayList<>(whitelistEntries.values()));
                config.put("pending_verification_identities", List.of());
                return config;
            case "whitelist.applications":
                Object status = payload.get("status");
                return Map.of("applications", applications.values().stream()
                        .filter(app -> status == null || status.equals(app.get("status"))).toList());
            case "whitelist.approve", "whitelist.deny", "whitelist.set_status":
                Map<String, Object> application = applications.get(Long.parseLong(String.valueOf(payload.get("application_id"))));
                if (application == null) {
                    return Map.of();
                }
                String next = type.equals("whitelist.approve") ? "approved" : type.equals("whitelist.deny") ? "denied" : String.valueOf(payload.get("status"));
                application.put("status", next);
                application.put("reviewed_at", Instant.now().toString());
                application.put("review_reason", payload.get("reason"));
                String appUuid = String.valueOf(application.get("minecraft_uuid"));
                if (next.equals("approved")) {
                    whitelistEntries.put(appUuid, entry(appUuid, String.valueOf(application.get("minecraft_nick"))));
                } else {
                    whitelistEntries.remove(appUuid);
                }
                return application;
            default:
                return Map.of();
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static Map<String, Object> entry(String uuid, String nick) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("minecraft_uuid", uuid);
        entry.put("minecraft_nick", nick);
        entry.put("minecraft_account_type", "official");
        entry.put("discord_name", "");
        return entry;
    }

    /** The UUID an offline-mode server gives a name. */
    public static String offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String b64url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] unsigned(byte[] bytes) {
        return bytes.length > 1 && bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    // ---- console -------------------------------------------------------------------------------

    /** Starts on the given HTTP port (default 8765; the gateway takes the next) and reads operator lines. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        BackendStandIn backend = new BackendStandIn(port, System.out::println);
        System.out.println("Backend stand-in at " + backend.baseUrl() + " (gateway " + backend.wsUrl() + ")");
        System.out.println("Set ingest.base_url and auto_update.base_url to " + backend.baseUrl()
                + "; auto_update.public_key: " + backend.updatePublicKey());
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "link" -> System.out.println("link code: " + backend.issueLinkCode());
                    case "challenge" -> System.out.println("verify code for " + words[1] + ": " + backend.issueChallenge(words[1]));
                    case "apply" -> System.out.println("application id: " + backend.addApplication(words[1],
                            offlineUuid(words[1]), words.length > 2 ? words[2] : "I like this server"));
                    case "whitelist" -> {
                        backend.setWhitelist(words[1].equals("on"), words.length > 2 ? words[2] : null);
                        System.out.println("whitelist " + words[1] + "; push whitelist.sync to apply it now");
                    }
                    case "cmd" -> System.out.println("result: " + backend.pushCommand(words[1], words.length > 2
                            ? JSON.readValue(words[2], new TypeReference<Map<String, Object>>() {
                            }) : Map.of()).get(30, java.util.concurrent.TimeUnit.SECONDS));
                    case "offer" -> {
                        backend.offerUpdate(words[1], Path.of(words[2]));
                        System.out.println("offering " + words[1]);
                    }
                    case "down", "up" -> {
                        backend.setOffline(words[0].equals("down"));
                        System.out.println("gateway " + words[0]);
                    }
                    case "quit" -> {
                        backend.close();
                        return;
                    }
                    default -> System.out.println(HELP);
                }
            } catch (Exception error) {
                System.out.println("error: " + error);
            }
        }
    }

    private static final String HELP = """
            Commands: link | challenge <player> | apply <player> [answer] | whitelist <on|off> [kick|restrict]
                      cmd <type> [json payload] | offer <version> <jar> | down | up | quit""";
}
