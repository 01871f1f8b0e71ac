/*
 * Holds the agent's settings, bound from `leavepulse-verified.{ext}` through the config
 * annotations. Top-level fields carry the master switch and the identifiers received at
 * enrollment. Each nested static class maps one named section, and the `@ConfigReloadable` list
 * names every section field declared here. Only the four enrollment identifiers and the gateway
 * URL and token have Lombok setters, so code can write them back. All other values are set only by
 * the config loader or by their field defaults. The three methods at the end report whether the
 * gateway section has both a URL and a token.
 */
package dev.ua.leavepulse.verified.config;

import dev.ua.theroer.magicutils.config.annotations.Comment;
import dev.ua.theroer.magicutils.config.annotations.ConfigFile;
import dev.ua.theroer.magicutils.config.annotations.ConfigReloadable;
import dev.ua.theroer.magicutils.config.annotations.ConfigSection;
import dev.ua.theroer.magicutils.config.annotations.ConfigValue;
import dev.ua.theroer.magicutils.config.annotations.MinValue;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@ConfigFile("leavepulse-verified.{ext}")
@Comment("LeavePulse Agent configuration")
@ConfigReloadable(sections = {"ingest", "game_auth", "utils", "gateway", "telemetry", "whitelist", "maintenance", "backend_relay", "auto_update", "linking", "environment"})
public final class VerifiedConfig {
    @ConfigValue("enabled")
    @Comment("Enable verified metrics reporting")
    private boolean enabled = true;

    // Zero is both the default and the lowest value `@MinValue` allows; the same holds for
    // `projectId` and `environmentId`.
    @Setter
    @ConfigValue("server_id")
    @Comment("Server ID from LeavePulse server catalog")
    @MinValue(0)
    private long serverId = 0;

    @Setter
    @ConfigValue("project_id")
    @Comment("Project ID resolved during verification enrollment")
    @MinValue(0)
    private long projectId = 0;

    @Setter
    @ConfigValue("environment_id")
    @Comment("Verification environment ID (set after enrollment)")
    @MinValue(0)
    private long environmentId = 0;

    // Defaults to an empty string rather than null, so code reading it without a reload still gets
    // a non-null value.
    @Setter
    @ConfigValue("active_key_id")
    @Comment("Active signing key ID (set after enrollment)")
    private String activeKeyId = "";

    @ConfigSection("ingest")
    private Ingest ingest = new Ingest();

    @ConfigSection("game_auth")
    private GameAuth gameAuth = new GameAuth();

    @ConfigSection("utils")
    private Utils utils = new Utils();

    @ConfigSection("gateway")
    private Gateway gateway = new Gateway();

    @ConfigSection("telemetry")
    private Telemetry telemetry = new Telemetry();

    @ConfigSection("whitelist")
    private Whitelist whitelist = new Whitelist();

    @ConfigSection("maintenance")
    private Maintenance maintenance = new Maintenance();

    @ConfigSection("backend_relay")
    private BackendRelay backendRelay = new BackendRelay();

    @ConfigSection("auto_update")
    private AutoUpdate autoUpdate = new AutoUpdate();

    @ConfigSection("linking")
    private Linking linking = new Linking();

    @ConfigSection("environment")
    private Environment environment = new Environment();

    @Getter
    public static final class Ingest {
        @ConfigValue("base_url")
        @Comment("LeavePulse API base URL (used for /monitoring endpoints)")
        private String baseUrl = "https://api.metrics-hub.example";

        @ConfigValue("token")
        @Comment("Ingest token for verified metrics")
        private String token = "";

        @ConfigValue("interval_seconds")
        @Comment("Send interval in seconds (0 to disable)")
        private int intervalSeconds = 0;

        @ConfigValue("send_on_startup")
        @Comment("Send metrics once on startup")
        private boolean sendOnStartup = true;

        @ConfigValue("send_on_player_events")
        @Comment("Send metrics when players join/leave")
        private boolean sendOnPlayerEvents = true;

        /**
         * The default equals its minimum of 8, so a fresh file already uses the shortest permitted
         * debounce.
         */
        @ConfigValue("event_min_interval_seconds")
        @MinValue(8)
        @Comment("Debounce interval for player event sends (minimum: 8 seconds)")
        private int eventMinIntervalSeconds = 8;

        @ConfigValue("include_favicon")
        @Comment("Attach favicon if platform provides one")
        private boolean includeFavicon = false;

        /**
         * The default allows 10 MB of buffered payloads before the limit applies.
         */
        @ConfigValue("buffer_max_mb")
        @Comment("Maximum disk buffer size in MB for offline buffering (0 to disable)")
        private int bufferMaxMb = 10;
    }

    @Getter
    public static final class GameAuth {
        @ConfigValue("enabled")
        @Comment("Enable game authentication (server PIN for offline-mode players)")
        private boolean enabled = false;

        /**
         * The minimum of 0 is the value the comment gives for always requiring the PIN.
         */
        @ConfigValue("trust_minutes")
        @Comment("Minutes to trust a player's IP after successful login (0 to always require PIN)")
        @MinValue(0)
        private int trustMinutes = 30;

        @ConfigValue("allow_movement_before_auth")
        @Comment("Allow limited movement before authentication")
        private boolean allowMovementBeforeAuth = false;

        /**
         * With the defaults, an unauthenticated player has 60 seconds before being kicked.
         */
        @ConfigValue("kick_on_timeout_seconds")
        @Comment("Kick player if not authenticated within this many seconds (0 to disable)")
        @MinValue(0)
        private int kickOnTimeoutSeconds = 60;
    }

    @Getter
    public static final class Utils {
        @ConfigValue("debug_log_payload")
        @Comment("Log payloads and HTTP responses for debugging")
        private boolean debugLogPayload = false;
    }

    @Getter
    public static final class Gateway {
        @Setter
        @ConfigValue("ws_url")
        @Comment("Gateway WebSocket URL")
        private String wsUrl = "wss://api.metrics-hub.example/agent/ws";

        @Setter
        @ConfigValue("token")
        @Comment("Gateway JWT token (ws_access)")
        private String token = "";

        /**
         * Together with `reconnect_max_seconds` (30) and `reconnect_jitter_seconds` (3), this sets
         * the default reconnect timing. The base delay starts below the maximum.
         */
        @ConfigValue("reconnect_seconds")
        @Comment("Base reconnect delay in seconds")
        private int reconnectSeconds = 5;

        @ConfigValue("reconnect_max_seconds")
        @Comment("Maximum reconnect delay in seconds")
        private int reconnectMaxSeconds = 30;

        @ConfigValue("reconnect_jitter_seconds")
        @Comment("Additional random reconnect jitter in seconds")
        private int reconnectJitterSeconds = 3;

        @ConfigValue("bootstrap_stable_seconds")
        @MinValue(1)
        @Comment("How long gateway must stay ready before team bootstrap runs")
        private int bootstrapStableSeconds = 12;

        /**
         * These three keys share names and defaults with the `ingest` section but are separate
         * fields. Changing one section's value does not change the other's.
         */
        @ConfigValue("send_on_startup")
        @Comment("Send metrics once on startup")
        private boolean sendOnStartup = true;

        @ConfigValue("send_on_player_events")
        @Comment("Send metrics when players join/leave")
        private boolean sendOnPlayerEvents = true;

        @ConfigValue("event_min_interval_seconds")
        @MinValue(8)
        @Comment("Debounce interval for player event sends (minimum: 8 seconds)")
        private int eventMinIntervalSeconds = 8;
    }

    @Getter
    public static final class Telemetry {
        /**
         * Each telemetry tier's default sits above its minimum: 30 versus 5, 300 versus 30, and
         * 1800 versus 60 seconds.
         */
        @ConfigValue("warm_interval_seconds")
        @MinValue(5)
        @Comment("Cadence for medium-churn telemetry keys (minimum: 5 seconds)")
        private int warmIntervalSeconds = 30;

        @ConfigValue("cold_interval_seconds")
        @MinValue(30)
        @Comment("Cadence for low-churn telemetry keys (minimum: 30 seconds)")
        private int coldIntervalSeconds = 300;

        @ConfigValue("static_interval_seconds")
        @MinValue(60)
        @Comment("Cadence for static/identity telemetry keys (minimum: 60 seconds)")
        private int staticIntervalSeconds = 1800;
    }

    @Getter
    public static final class Whitelist {
        @ConfigValue("refresh_interval_seconds")
        @Comment("Auto-refresh interval in seconds (0 to disable)")
        private int refreshIntervalSeconds = 60;

        /**
         * Bounded at 5 seconds minimum, while the refresh interval above has no bound.
         */
        @ConfigValue("request_timeout_seconds")
        @MinValue(5)
        @Comment("Timeout for whitelist gateway requests in seconds (minimum: 5 seconds)")
        private int requestTimeoutSeconds = 30;
    }

    public static final class Maintenance {
    }

    @Getter
    public static final class BackendRelay {
        @ConfigValue("enabled")
        @Comment("Enable relaying metrics for backend servers without their own plugin")
        private boolean enabled = true;

        @ConfigValue("auto_match")
        @Comment("Automatically match Velocity backends to LeavePulse servers by name")
        private boolean autoMatch = true;

        @ConfigValue("refresh_interval_seconds")
        @Comment("How often to refresh the backend mapping from LeavePulse API (0 to disable periodic refresh)")
        private int refreshIntervalSeconds = 300;

        /**
         * The default is an empty, insertion-ordered map. Keys are backend names as the proxy
         * reports them, and values are LeavePulse server ids.
         */
        @ConfigValue("mapping")
        @Comment("Manual backend mapping: velocity_backend_name -> leavepulse_server_id")
        private Map<String, Long> mapping = new LinkedHashMap<>();
    }

    @Getter
    public static final class AutoUpdate {
        @ConfigValue("enabled")
        @Comment("Enable automatic update checks")
        private boolean enabled = true;

        @ConfigValue("base_url")
        @Comment("Update service base URL")
        private String baseUrl = "https://api.metrics-hub.example";

        /**
         * A plain string; nothing in this class restricts it to the listed channel names.
         */
        @ConfigValue("channel")
        @Comment("Release channel: stable, beta, dev")
        private String channel = "stable";

        @ConfigValue("interval_minutes")
        @Comment("Auto-check interval in minutes (0 to disable periodic checks)")
        private int intervalMinutes = 30;

        @ConfigValue("auto_download")
        @Comment("Download update automatically after successful check")
        private boolean autoDownload = true;

        @ConfigValue("apply_on_restart")
        @Comment("Mark downloaded update for apply on next restart")
        private boolean applyOnRestart = true;

        @ConfigValue("allow_major")
        @Comment("Allow automatic major version updates")
        private boolean allowMajor = false;

        @ConfigValue("use_modrinth_fallback")
        @Comment("Use Modrinth URL as fallback source if primary download fails")
        private boolean useModrinthFallback = true;

        /**
         * The empty default means no key is configured.
         */
        @ConfigValue("public_key")
        @Comment("Optional Ed25519 public key (base64) used to verify manifest signature")
        private String publicKey = "";
    }

    @Getter
    public static final class Linking {
        @ConfigValue("verification_server")
        @Comment("Public Minecraft server address for account verification (shown to players and on the website)")
        private String verificationServer = "verify.metrics-hub.example";

        /**
         * A section nested inside `linking` rather than a top-level section, so it is not named in
         * the reloadable list itself.
         */
        @ConfigSection("join_notify")
        private JoinNotify joinNotify = new JoinNotify();
    }

    @Getter
    public static final class JoinNotify {
        @ConfigValue("enabled")
        @Comment("Show a linking reminder to unlinked players on join")
        private boolean enabled = false;

        /**
         * Stored as free text; this class does not check that it is "always" or "whitelist_only".
         */
        @ConfigValue("mode")
        @Comment("When to show the reminder: \"always\" or \"whitelist_only\"")
        private String mode = "always";

        @ConfigValue("delay_seconds")
        @MinValue(0)
        @Comment("Delay in seconds before showing the message after join")
        private int delaySeconds = 3;
    }

    @Getter
    public static final class Environment {
        /**
         * All five environment fields default to an empty string, which the comments define as the
         * auto-detect case.
         */
        @ConfigValue("kind")
        @Comment("Environment kind: ingress, backend, bridge, probe_host (auto-detected if empty)")
        private String kind = "";

        @ConfigValue("role")
        @Comment("Server role: standalone, network, subserver (auto-detected if empty)")
        private String role = "";

        @ConfigValue("topology")
        @Comment("Topology family: standalone, velocity, bungee (auto-detected if empty)")
        private String topology = "";

        @ConfigValue("edition_surface")
        @Comment("Edition surface: java, bedrock, java_bedrock (auto-detected if empty)")
        private String editionSurface = "";

        @ConfigValue("identity_mode")
        @Comment("Identity mode: java_online, java_offline, bedrock_online, floodgate_bridge, local_only (auto-detected if empty)")
        private String identityMode = "";
    }

    // Guards against a null `gateway`, which the loader could leave if the section binds to
    // nothing. A URL that is only whitespace counts as missing.
    public boolean hasGatewayWsUrl() {
        if (gateway == null) {
            return false;
        }
        String wsUrl = gateway.getWsUrl();
        return wsUrl != null && !wsUrl.isBlank();
    }

    // Same null and blank handling as `hasGatewayWsUrl`, applied to the token.
    public boolean hasGatewayToken() {
        if (gateway == null) {
            return false;
        }
        String token = gateway.getToken();
        return token != null && !token.isBlank();
    }

    // Both parts must be present. With the defaults the URL is non-blank but the token is "", so
    // this returns false until a token is set through the file or `setToken`.
    public boolean isGatewayConfigured() {
        return hasGatewayWsUrl() && hasGatewayToken();
    }
}
