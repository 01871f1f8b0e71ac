/*
 * Checks a remote update service for a newer plugin build, downloads and hash-checks it, and
 * copies it over the running jar so it takes effect on the next restart. Work runs on one
 * dedicated scheduler thread, either from timers set up by start() or on demand through checkNow()
 * and applyNow(). Each action runs under a shared lock and records its outcome as an immutable
 * status snapshot in an atomic reference, which any thread can read with status(). Config and HTTP
 * client are fetched through suppliers on every use, so a reloaded config or replaced client is
 * picked up by the next check. A check goes through these steps in order: fetch the manifest,
 * validate it, verify its signature, compare versions, apply policy, then download and stage.
 */
package dev.ua.leavepulse.verified.update;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Shared auto-update manager for LeavePulse Verified plugin modules.
 */
public final class PluginUpdateManager {

    /**
     * Matches the first run of up to three dot-separated numbers anywhere in the text, so
     * "v2.10.3-beta" yields groups 2, 10 and 3, and "1.4" leaves the patch group null.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");
    private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ISO_INSTANT;

    /**
     * These values are the state field of the published status; a check moves the status through
     * checking to one of the end states.
     */
    private static final String STATE_IDLE = "idle";
    private static final String STATE_DISABLED = "disabled";
    private static final String STATE_CHECKING = "checking";
    private static final String STATE_UP_TO_DATE = "up_to_date";
    private static final String STATE_UPDATE_AVAILABLE = "update_available";
    private static final String STATE_DOWNLOADED = "downloaded";
    private static final String STATE_STAGED = "staged_for_restart";
    private static final String STATE_SKIPPED = "skipped";
    private static final String STATE_FAILED = "failed";

    private final Platform platform;
    private final LoggerCore logger;
    private final Supplier<MagicHttpClient> clientSupplier;
    private final Supplier<VerifiedConfig> configSupplier;
    private final String pluginVersion;
    private final String pluginPlatform;
    private final ScheduledExecutorService scheduler;
    /**
     * Holds the latest status snapshot; setStatus replaces it whole, so readers on other threads
     * never see a half-built status.
     */
    private final AtomicReference<PluginUpdateStatus> statusRef = new AtomicReference<>();

    private final String pluginJarHint;
    /**
     * Guards every action run through submit, so a check and an apply never overlap even if both
     * are queued.
     */
    private final Object lock = new Object();

    /**
     * Scheduled task handles are set in start and cleared in shutdown; they are touched only by
     * the caller of those two methods.
     */
    private ScheduledFuture<?> periodicTask;
    private ScheduledFuture<?> initialCheckTask;
    /**
     * Volatile so scheduled tasks and submit see a shutdown request made from another thread.
     */
    private volatile boolean shuttingDown;

    public PluginUpdateManager(
            Platform platform,
            LoggerCore logger,
            MagicHttpClient client,
            VerifiedConfig config,
            String pluginVersion,
            String pluginPlatform
    ) {
        // Fixed client and config instances are wrapped in suppliers that always return them, so
        // these overloads never see a reload.
        this(platform, logger, () -> client, () -> config, pluginVersion, pluginPlatform, null);
    }

    public PluginUpdateManager(
            Platform platform,
            LoggerCore logger,
            MagicHttpClient client,
            VerifiedConfig config,
            String pluginVersion,
            String pluginPlatform,
            String pluginJarHint
    ) {
        this(platform, logger, () -> client, () -> config, pluginVersion, pluginPlatform, pluginJarHint);
    }

    public PluginUpdateManager(
            Platform platform,
            LoggerCore logger,
            Supplier<MagicHttpClient> clientSupplier,
            Supplier<VerifiedConfig> configSupplier,
            String pluginVersion,
            String pluginPlatform
    ) {
        this(platform, logger, clientSupplier, configSupplier, pluginVersion, pluginPlatform, null);
    }

    public PluginUpdateManager(
            Platform platform,
            LoggerCore logger,
            Supplier<MagicHttpClient> clientSupplier,
            Supplier<VerifiedConfig> configSupplier,
            String pluginVersion,
            String pluginPlatform,
            String pluginJarHint
    ) {
        // Null collaborators fail here rather than on the first scheduled check.
        this.platform = Objects.requireNonNull(platform, "platform");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.clientSupplier = Objects.requireNonNull(clientSupplier, "clientSupplier");
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        // A blank or null version becomes "0.0.0", which compares lower than any published
        // release.
        this.pluginVersion = sanitizeVersion(pluginVersion);
        this.pluginPlatform = sanitizePlatform(pluginPlatform);
        this.pluginJarHint = pluginJarHint;
        // One worker thread means scheduled checks and submitted actions run one after another.
        this.scheduler = TaskSchedulers.newSingleThreadScheduler("leavepulse-auto-update");
        // Publishes an initial snapshot so status() never returns null once construction finishes.
        setStatus(STATE_IDLE, this.pluginVersion, "", "Auto-update manager initialized", null);
    }

    public void start() {
        shuttingDown = false;
        // Reads the config as it is now; currentConfig throws IllegalStateException if the
        // supplier yields null, which propagates out of start.
        VerifiedConfig.AutoUpdate auto = currentAutoUpdate();
        if (auto == null || !auto.isEnabled()) {
            setStatus(STATE_DISABLED, pluginVersion, "", "Auto-update is disabled", null);
            return;
        }

        // An interval of zero or less schedules no periodic checks, but the one-off initial check
        // below is still scheduled.
        int intervalMinutes = Math.max(0, auto.getIntervalMinutes());
        if (intervalMinutes > 0) {
            periodicTask = scheduler.scheduleWithFixedDelay(
                    this::checkSafe,
                    intervalMinutes,
                    intervalMinutes,
                    TimeUnit.MINUTES
            );
        }

        // The initial check runs 10 seconds after start, independent of the periodic interval.
        initialCheckTask = scheduler.schedule(this::checkSafe, 10L, TimeUnit.SECONDS);
    }

    public void shutdown() {
        // Set before cancelling so a check that fires during shutdown returns early in checkSafe
        // or is refused by submit.
        shuttingDown = true;
        if (initialCheckTask != null) {
            // Cancelling with false lets a check already running finish instead of interrupting
            // file copies midway.
            initialCheckTask.cancel(false);
            initialCheckTask = null;
        }
        if (periodicTask != null) {
            periodicTask.cancel(false);
            periodicTask = null;
        }
        // Already-queued tasks may still run after this call, but new submissions are rejected.
        scheduler.shutdown();
    }

    public PluginUpdateStatus status() {
        return statusRef.get();
    }

    public CompletableFuture<PluginUpdateStatus> checkNow() {
        return submit(this::checkInternal);
    }

    public CompletableFuture<PluginUpdateStatus> applyNow() {
        return submit(this::applyStagedInternal);
    }

    /**
     * Runs an action on the update thread and returns its result as a future; a failed future
     * comes back when the scheduler is shut down or rejects the task.
     */
    private CompletableFuture<PluginUpdateStatus> submit(SupplierWithException<PluginUpdateStatus> action) {
        if (shuttingDown || scheduler.isShutdown()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Auto-update scheduler is not available"));
        }
        try {
            return CompletableFuture.supplyAsync(() -> {
                // The lock serialises actions so status updates from a check and an apply cannot
                // interleave.
                synchronized (lock) {
                    try {
                        return action.get();
                    } catch (Exception error) {
                        // Any exception from the action is recorded as a failed status with the
                        // first non-blank message in its cause chain, then rethrown so the future
                        // completes exceptionally.
                        String msg = firstErrorMessage(error);
                        setStatus(STATE_FAILED, pluginVersion, "", msg, null);
                        throw new RuntimeException(error);
                    }
                }
            }, scheduler);
        } catch (RejectedExecutionException error) {
            return CompletableFuture.failedFuture(new IllegalStateException("Auto-update scheduler is not available", error));
        }
    }

    /**
     * Entry point for scheduled tasks; it never throws, and failures are only logged as warnings.
     */
    private void checkSafe() {
        if (shuttingDown || scheduler.isShutdown()) {
            return;
        }
        // Failures are handled so the periodic schedule keeps running.
        checkNow().exceptionally(error -> {
            logger.warn("Auto-update check failed: " + firstErrorMessage(error));
            return null;
        });
    }

    /**
     * Runs one full update check and returns the status it ends on; network and validation errors
     * propagate to submit, which marks the status failed.
     */
    private PluginUpdateStatus checkInternal() throws Exception {
        VerifiedConfig currentConfig = currentConfig();
        VerifiedConfig.AutoUpdate auto = currentConfig.getAutoUpdate();
        // The enabled flag is re-read on each check, so disabling it in a reloaded config stops
        // further work without restarting the timers.
        if (auto == null || !auto.isEnabled()) {
            return setStatus(STATE_DISABLED, pluginVersion, "", "Auto-update is disabled", null);
        }

        setStatus(STATE_CHECKING, pluginVersion, "", "Checking for updates...", null);
        PluginUpdateManifest manifest = fetchManifest(currentConfig, auto);
        // Throws before any signature or version logic if required fields are missing or the
        // platform does not match.
        validateManifest(manifest);

        // A signature failure is reported to the service and ends the check without comparing
        // versions or downloading.
        if (!verifyManifestSignature(auto, manifest)) {
            report("check", "signature_invalid", manifest.version(), "Manifest signature verification failed");
            return setStatus(STATE_FAILED, pluginVersion, manifest.version(), "Manifest signature is invalid", null);
        }

        VersionParts current = parseVersion(pluginVersion);
        VersionParts candidate = parseVersion(manifest.version());
        // Zero or positive means the running build is the same as or newer than the manifest; for
        // example current 1.4.0 against candidate 1.10.0 compares minor 4 with 10 and gives a
        // negative result, so an update follows.
        int cmp = compareVersions(current, candidate);

        // A manifest that names an older version is treated as up to date as well, so no downgrade
        // happens.
        if (cmp >= 0) {
            report("check", STATE_UP_TO_DATE, manifest.version(), "Already on latest version");
            return setStatus(STATE_UP_TO_DATE, pluginVersion, manifest.version(), "Already on latest version", null);
        }

        // Only the major number is checked: with allow_major off, 1.9.0 to 2.0.0 is skipped while
        // 1.9.0 to 1.10.0 goes ahead.
        if (!auto.isAllowMajor() && candidate.major() > current.major()) {
            report("check", "major_blocked", manifest.version(), "Major update blocked by policy");
            return setStatus(STATE_SKIPPED, pluginVersion, manifest.version(), "Major update blocked by allow_major=false", null);
        }

        if (!auto.isAutoDownload()) {
            report("check", "available", manifest.version(), "Update available");
            return setStatus(
                    STATE_UPDATE_AVAILABLE,
                    pluginVersion,
                    manifest.version(),
                    "Update available. Use command to download/apply.",
                    null
            );
        }

        // Throws if every download source fails, leaving the status set to failed by submit.
        Path stagedFile = downloadAndVerify(manifest, auto);
        report("download", "ok", manifest.version(), "Artifact downloaded and verified");
        PluginUpdateStatus downloaded = setStatus(
                STATE_DOWNLOADED,
                pluginVersion,
                manifest.version(),
                "Update downloaded successfully",
                stagedFile
        );

        // With apply-on-restart enabled, the downloaded jar is copied over the running jar
        // straight away; otherwise it waits in the staged folder for applyNow.
        if (auto.isApplyOnRestart()) {
            return stageForRestartInternal(stagedFile, manifest.version(), downloaded.currentVersion());
        }
        return downloaded;
    }

    /**
     * Stages the newest downloaded jar without contacting the update service; the target version
     * is only inferred from the file name.
     */
    private PluginUpdateStatus applyStagedInternal() throws Exception {
        Path staged = resolveLatestStagedFile();
        // Reports failure through the status instead of throwing, so the future completes normally
        // with a failed state.
        if (staged == null || !Files.exists(staged)) {
            return setStatus(STATE_FAILED, pluginVersion, "", "No downloaded update found. Run update check first.", null);
        }
        String targetVersion = extractVersionFromFile(staged.getFileName().toString());
        return stageForRestartInternal(staged, targetVersion, pluginVersion);
    }

    /**
     * Backs up the running jar, then copies the staged jar over it; the new code is only loaded
     * after the server or proxy restarts.
     */
    private PluginUpdateStatus stageForRestartInternal(Path stagedFile, String targetVersion, String currentVersion) throws Exception {
        Path pluginJar = resolvePluginJar();
        // Fails without touching any file when the running code cannot be traced to a .jar on
        // disk.
        if (pluginJar == null) {
            report("apply", STATE_FAILED, targetVersion, "Plugin is not loaded from a .jar file");
            return setStatus(
                    STATE_FAILED,
                    currentVersion,
                    targetVersion,
                    "Plugin is not loaded from .jar in this runtime",
                    stagedFile
            );
        }

        Path backupDir = updatesDir().resolve("backup");
        Files.createDirectories(backupDir);
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The millisecond suffix gives each backup its own name, for example plugin.jar.1234.bak,
        // so earlier backups are kept.
        Path backup = backupDir.resolve(pluginJar.getFileName().toString() + "." + timestamp + ".bak");
        // The backup is written before the overwrite, so the old jar can be restored by hand if
        // the copy below fails.
        Files.copy(pluginJar, backup, StandardCopyOption.REPLACE_EXISTING);

        Files.copy(stagedFile, pluginJar, StandardCopyOption.REPLACE_EXISTING);

        report("apply", STATE_STAGED, targetVersion, "New plugin jar copied over runtime jar");
        return setStatus(
                STATE_STAGED,
                currentVersion,
                targetVersion,
                "Update staged. Restart server/proxy to apply.",
                stagedFile
        );
    }

    /**
     * Builds a relative request path with form-encoded query values and reads the JSON reply as a
     * manifest; for example channel "Beta", platform "proxy", version "1.2.0" and server id 42
     * produce
     * "/updates/v1/verified/manifest?channel=beta&platform=proxy&current_version=1.2.0&server_id=42".
     */
    private PluginUpdateManifest fetchManifest(VerifiedConfig currentConfig, VerifiedConfig.AutoUpdate auto) throws Exception {
        String channel = sanitizeChannel(auto.getChannel());
        StringBuilder path = new StringBuilder("/updates/v1/verified/manifest");
        path.append("?channel=").append(url(channel));
        path.append("&platform=").append(url(pluginPlatform));
        path.append("&current_version=").append(url(pluginVersion));
        long serverId = currentConfig.getServerId();
        // A server id of zero or less is left out of the query.
        if (serverId > 0L) {
            path.append("&server_id=").append(serverId);
        }
        return currentClient().getJson(path.toString(), PluginUpdateManifest.class);
    }

    /**
     * Rejects a manifest that lacks a version or hash, or that names another platform; a blank
     * platform, "any" or "*" accepts every platform.
     */
    private void validateManifest(PluginUpdateManifest manifest) {
        if (manifest == null) {
            throw new IllegalStateException("Update manifest is empty");
        }
        if (manifest.version() == null || manifest.version().isBlank()) {
            throw new IllegalStateException("Manifest version is missing");
        }
        if (manifest.sha256() == null || manifest.sha256().isBlank()) {
            throw new IllegalStateException("Manifest sha256 is missing");
        }
        if (manifest.platform() != null && !manifest.platform().isBlank()) {
            String normalized = manifest.platform().trim().toLowerCase(Locale.ROOT);
            if (!"any".equals(normalized)
                    && !"*".equals(normalized)
                    && !pluginPlatform.equalsIgnoreCase(normalized)) {
                throw new IllegalStateException("Manifest platform mismatch: " + manifest.platform());
            }
        }
    }

    /**
     * Tries each candidate source in order and returns the first file whose bytes match the
     * manifest hash; every attempt writes to the same target path.
     */
    private Path downloadAndVerify(PluginUpdateManifest manifest, VerifiedConfig.AutoUpdate auto) throws Exception {
        List<String> urls = collectDownloadUrls(manifest, auto);
        if (urls.isEmpty()) {
            throw new IllegalStateException("Manifest does not contain download URLs");
        }

        String version = manifest.version().trim();
        String artifactName = safeArtifactName(manifest, version);
        Path stagedDir = updatesDir().resolve("staged");
        Files.createDirectories(stagedDir);
        Path target = stagedDir.resolve(artifactName);

        // The expected hash is lower-cased and compared ignoring case, so upper- and lower-case
        // hex in the manifest both match.
        String expectedHash = normalizeSha(manifest.sha256());
        List<String> errors = new ArrayList<>();

        for (String url : urls) {
            try {
                HttpResponse<Path> response = currentClient().downloadToFile(url, target);
                int status = response.statusCode();
                if (status < 200 || status >= 300) {
                    // The target is deleted after every failed attempt so a bad or partial file is
                    // not left in the staged folder, where resolveLatestStagedFile could pick it
                    // up.
                    deleteIfExists(target);
                    errors.add("http " + status + " for " + url);
                    continue;
                }

                String actualHash = sha256(target);
                if (!expectedHash.equalsIgnoreCase(actualHash)) {
                    deleteIfExists(target);
                    errors.add("hash mismatch for " + url);
                    continue;
                }
                return target;
            } catch (Exception error) {
                deleteIfExists(target);
                errors.add(firstErrorMessage(error));
            }
        }

        // All per-source errors are joined with "; " so the failed status shows why each source
        // was rejected.
        throw new IllegalStateException("Failed to download update artifact: " + String.join("; ", errors));
    }

    /**
     * Orders sources as the service download endpoint, then the download_urls list, then
     * download_url, then the fallback link when enabled; values are trimmed and exact duplicates
     * are dropped.
     */
    private List<String> collectDownloadUrls(PluginUpdateManifest manifest, VerifiedConfig.AutoUpdate auto) {
        List<String> urls = new ArrayList<>();

        String apiDownloadUrl = buildApiDownloadUrl(manifest, auto);
        if (apiDownloadUrl != null && !apiDownloadUrl.isBlank()) {
            urls.add(apiDownloadUrl);
        }

        if (manifest.download_urls() != null) {
            for (String url : manifest.download_urls()) {
                if (url == null || url.isBlank()) {
                    continue;
                }
                String value = url.trim();
                if (!urls.contains(value)) {
                    urls.add(value);
                }
            }
        }
        if (manifest.download_url() != null && !manifest.download_url().isBlank()) {
            String value = manifest.download_url().trim();
            if (!urls.contains(value)) {
                urls.add(value);
            }
        }
        if (auto.isUseModrinthFallback()
                && manifest.modrinth_url() != null
                && !manifest.modrinth_url().isBlank()) {
            String fallback = manifest.modrinth_url().trim();
            if (!urls.contains(fallback)) {
                urls.add(fallback);
            }
        }
        return urls;
    }

    /**
     * Returns null when the manifest has no artifact id or no base URL is configured, so that
     * source is just left out.
     */
    private String buildApiDownloadUrl(PluginUpdateManifest manifest, VerifiedConfig.AutoUpdate auto) {
        if (manifest == null || manifest.artifact_id() == null || manifest.artifact_id().isBlank()) {
            return null;
        }
        String baseUrl = auto != null ? auto.getBaseUrl() : null;
        if (baseUrl == null || baseUrl.isBlank()) {
            return null;
        }
        String normalizedBase = baseUrl.trim();
        // Trailing slashes are stripped so joining with the fixed path never yields "//"; a base
        // ending in "//" loses both.
        while (normalizedBase.endsWith("/")) {
            normalizedBase = normalizedBase.substring(0, normalizedBase.length() - 1);
        }
        // The artifact id is form-encoded, so a space becomes "+".
        return normalizedBase + "/updates/v1/verified/download/" + url(manifest.artifact_id().trim());
    }

    /**
     * Checks an Ed25519 signature over the canonical manifest text; with no public key configured
     * it is skipped and the manifest is accepted.
     */
    private boolean verifyManifestSignature(VerifiedConfig.AutoUpdate auto, PluginUpdateManifest manifest) {
        String publicKeyText = auto != null ? auto.getPublicKey() : "";
        if (publicKeyText == null || publicKeyText.isBlank()) {
            return true;
        }
        // Once a key is configured, an unsigned manifest is rejected.
        if (manifest.signature() == null || manifest.signature().isBlank()) {
            return false;
        }

        try {
            // The key is expected as Base64 of an X.509 SubjectPublicKeyInfo encoding, and the
            // signature as Base64 of the raw signature bytes.
            byte[] keyBytes = Base64.getDecoder().decode(publicKeyText.trim());
            byte[] sigBytes = Base64.getDecoder().decode(manifest.signature().trim());
            PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(signaturePayload(manifest).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(sigBytes);
        } catch (Exception error) {
            logger.warn("Manifest signature verify failed: " + firstErrorMessage(error));
            return false;
        }
    }

    /**
     * Rebuilds the exact text the signature covers; any change in field order, separators,
     * trimming or case here breaks verification of valid manifests.
     */
    private String signaturePayload(PluginUpdateManifest manifest) {
        // A missing signature_version defaults to v1, and only v1 is accepted.
        String signatureVersion = manifest.signature_version() != null && !manifest.signature_version().isBlank()
                ? manifest.signature_version().trim().toLowerCase(Locale.ROOT)
                : "v1";
        if (!"v1".equals(signatureVersion)) {
            throw new IllegalStateException("Unsupported signature version: " + signatureVersion);
        }
        String version = safeManifestValue(manifest.version());
        // Channel and platform fall back to "stable" and this plugin's platform when absent, then
        // are lower-cased before signing.
        String channel = safeManifestValue(manifest.channel(), "stable").toLowerCase(Locale.ROOT);
        String platform = safeManifestValue(manifest.platform(), pluginPlatform).toLowerCase(Locale.ROOT);
        String artifactId = safeManifestValue(manifest.artifact_id());
        String fileName = safeManifestValue(manifest.file_name());
        // The hash is lower-cased, so a manifest with upper-case hex still yields the same
        // payload.
        String sha = normalizeSha(manifest.sha256());
        return "leavepulse-update-manifest:v1\n"
                + "version=" + version + "\n"
                + "channel=" + channel + "\n"
                + "platform=" + platform + "\n"
                + "artifact_id=" + artifactId + "\n"
                + "file_name=" + fileName + "\n"
                + "sha256=" + sha;
    }

    private String safeManifestValue(String value) {
        return safeManifestValue(value, "");
    }

    /**
     * Blank values become the fallback and others are trimmed, so surrounding whitespace never
     * changes the signed text.
     */
    private String safeManifestValue(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback != null ? fallback : "";
        }
        return value.trim();
    }

    /**
     * Sends an update event to the service without waiting for a reply; nothing is sent when the
     * config is unavailable or no server id is set.
     */
    private void report(String event, String status, String targetVersion, String detail) {
        VerifiedConfig currentConfig;
        try {
            currentConfig = currentConfig();
        } catch (Exception ignored) {
            return;
        }
        long serverId = currentConfig.getServerId();
        if (serverId <= 0L) {
            return;
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("server_id", serverId);
        payload.put("event", event);
        payload.put("status", status);
        payload.put("platform", pluginPlatform);
        payload.put("channel", sanitizeChannel(currentConfig.getAutoUpdate() != null ? currentConfig.getAutoUpdate().getChannel() : ""));
        payload.put("current_version", pluginVersion);
        payload.put("target_version", targetVersion);
        payload.put("detail", detail);

        try {
            // Failures of the async post are swallowed, so reporting never changes the outcome of
            // a check or apply.
            currentClient().postJsonAsync("/updates/v1/verified/report", payload)
                    .exceptionally(error -> null);
        } catch (Exception ignored) {
            // best-effort reporting
        }
    }

    /**
     * Tries three ways in order to find the jar this class was loaded from, and returns null if
     * none yields an existing .jar file.
     */
    private Path resolvePluginJar() {
        Path found = resolveViaCodeSource();
        if (found != null) {
            return found;
        }
        found = resolveViaClassResource();
        if (found != null) {
            return found;
        }
        // The hint is used only when both class-based lookups fail, and only if it points to an
        // existing .jar.
        if (pluginJarHint != null) {
            try {
                Path hintPath = Path.of(pluginJarHint);
                return isJarFile(hintPath) ? hintPath : null;
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    private Path resolveViaCodeSource() {
        try {
            CodeSource codeSource = PluginUpdateManager.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                return null;
            }
            Path path = Path.of(codeSource.getLocation().toURI());
            return isJarFile(path) ? path : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Parses the class resource URL, for example "jar:file:/srv/plugins/x.jar!/dev/..." becomes
     * "file:/srv/plugins/x.jar", for class loaders that give no usable code source.
     */
    private Path resolveViaClassResource() {
        try {
            String classFile = PluginUpdateManager.class.getName().replace('.', '/') + ".class";
            URL url = PluginUpdateManager.class.getClassLoader().getResource(classFile);
            if (url == null) {
                return null;
            }
            String raw = url.toString();
            if (!raw.startsWith("jar:file:")) {
                return null;
            }
            String jarPart = raw.substring("jar:file:".length());
            int sep = jarPart.indexOf('!');
            // Without a "!" separator the whole remainder is used as the path.
            if (sep > 0) {
                jarPart = jarPart.substring(0, sep);
            }
            Path path = Path.of(URI.create("file:" + jarPart));
            return isJarFile(path) ? path : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The .jar check ignores case, so "Plugin.JAR" also counts.
     */
    private boolean isJarFile(Path path) {
        return path != null
                && Files.isRegularFile(path)
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    /**
     * Creates the updates folder under the platform config folder on every call, so callers can
     * resolve subfolders right away.
     */
    private Path updatesDir() throws IOException {
        Path base = platform.configDir().resolve("updates");
        Files.createDirectories(base);
        return base;
    }

    /**
     * Picks the staged .jar with the newest modification time; because the comparison is strict,
     * on a tie the file listed first wins.
     */
    private Path resolveLatestStagedFile() throws IOException {
        Path stagedDir = updatesDir().resolve("staged");
        // The updates folder is created just above, but the staged subfolder exists only after a
        // download.
        if (!Files.exists(stagedDir) || !Files.isDirectory(stagedDir)) {
            return null;
        }
        Path latest = null;
        long latestTs = Long.MIN_VALUE;
        try (Stream<Path> stream = Files.list(stagedDir)) {
            for (Path file : (Iterable<Path>) stream::iterator) {
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!name.endsWith(".jar")) {
                    continue;
                }
                long ts = Files.getLastModifiedTime(file).toMillis();
                if (ts > latestTs) {
                    latestTs = ts;
                    latest = file;
                }
            }
        }
        return latest;
    }

    /**
     * Uses the manifest file name with path separators replaced by "-", so "a/b.jar" becomes
     * "a-b.jar"; a name not ending in .jar falls back to "leavepulse-verified-<version>.jar".
     */
    private String safeArtifactName(PluginUpdateManifest manifest, String version) {
        String fileName = manifest.file_name();
        if (fileName != null && !fileName.isBlank()) {
            String safe = fileName.trim().replace('\\', '-').replace('/', '-');
            if (safe.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                return safe;
            }
        }
        return "leavepulse-verified-" + version + ".jar";
    }

    /**
     * Reads the whole file into memory and returns the SHA-256 as 64 lower-case hex characters.
     */
    private String sha256(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = Files.readAllBytes(path);
        byte[] hash = digest.digest(bytes);
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Deletion errors are ignored because this only runs on paths that are already failing.
     */
    private void deleteIfExists(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    private String normalizeSha(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Uses form encoding, so spaces become "+" and reserved characters are percent-encoded.
     */
    private String url(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Only "beta" and "dev" are kept, ignoring case and whitespace; null, blank or any other value
     * such as "nightly" maps to "stable".
     */
    private String sanitizeChannel(String value) {
        if (value == null || value.isBlank()) {
            return "stable";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("beta".equals(normalized) || "dev".equals(normalized)) {
            return normalized;
        }
        return "stable";
    }

    private String sanitizeVersion(String value) {
        if (value == null || value.isBlank()) {
            return "0.0.0";
        }
        return value.trim();
    }

    /**
     * Lower-cased so it can be compared with manifest platform values ignoring case.
     */
    private String sanitizePlatform(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Missing parts count as zero and text with no digits gives 0.0.0, so "release" compares equal
     * to "0".
     */
    private VersionParts parseVersion(String raw) {
        if (raw == null || raw.isBlank()) {
            return new VersionParts(0, 0, 0);
        }
        Matcher matcher = VERSION_PATTERN.matcher(raw.trim());
        if (!matcher.find()) {
            return new VersionParts(0, 0, 0);
        }
        int major = parseInt(matcher.group(1));
        int minor = parseInt(matcher.group(2));
        int patch = parseInt(matcher.group(3));
        return new VersionParts(major, minor, patch);
    }

    /**
     * Compares field by field from major to patch; the first difference decides, and any suffix
     * after the numbers is ignored.
     */
    private int compareVersions(VersionParts left, VersionParts right) {
        if (left.major() != right.major()) {
            return Integer.compare(left.major(), right.major());
        }
        if (left.minor() != right.minor()) {
            return Integer.compare(left.minor(), right.minor());
        }
        return Integer.compare(left.patch(), right.patch());
    }

    /**
     * A number too large for int, such as "99999999999", throws NumberFormatException and is read
     * as 0.
     */
    private int parseInt(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Takes the text after the last hyphen of the name without its .jar suffix, so
     * "leavepulse-verified-1.2.3.jar" gives "1.2.3"; a name with no hyphen gives the whole stem.
     */
    private String extractVersionFromFile(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        String stripped = fileName;
        // The suffix match is case-sensitive, so ".JAR" is kept in the result.
        if (stripped.endsWith(".jar")) {
            stripped = stripped.substring(0, stripped.length() - 4);
        }
        int idx = stripped.lastIndexOf('-');
        // A trailing hyphen leaves nothing after it, so the whole stem including the hyphen is
        // returned.
        if (idx >= 0 && idx + 1 < stripped.length()) {
            return stripped.substring(idx + 1);
        }
        return stripped;
    }

    private String nowIso() {
        return ISO_FORMAT.format(Instant.now());
    }

    /**
     * Builds and publishes a new snapshot; null texts become empty strings and the staged path is
     * stored as an absolute path.
     */
    private PluginUpdateStatus setStatus(
            String state,
            String currentVersion,
            String targetVersion,
            String message,
            Path stagedFile
    ) {
        // A config lookup failure here is tolerated and the channel falls back to "stable", so
        // recording a failure cannot itself fail.
        VerifiedConfig currentConfig = null;
        try {
            currentConfig = currentConfig();
        } catch (Exception ignored) {
        }
        PluginUpdateStatus status = new PluginUpdateStatus(
                state,
                currentVersion != null ? currentVersion : "",
                targetVersion != null ? targetVersion : "",
                sanitizeChannel(currentConfig != null && currentConfig.getAutoUpdate() != null
                        ? currentConfig.getAutoUpdate().getChannel() : ""),
                nowIso(),
                stagedFile != null ? stagedFile.toAbsolutePath().toString() : "",
                message != null ? message : ""
        );
        statusRef.set(status);
        return status;
    }

    /**
     * Walks the cause chain and returns the first non-blank message, or "Unknown error" if none
     * has one.
     */
    private String firstErrorMessage(Throwable error) {
        Throwable current = error;
        while (current != null) {
            String message = current.getMessage();
            if (message != null && !message.isBlank()) {
                return message;
            }
            current = current.getCause();
        }
        return "Unknown error";
    }

    /**
     * Read on every call so a reloaded config takes effect on the next check; a null config is
     * turned into an IllegalStateException.
     */
    private VerifiedConfig currentConfig() {
        VerifiedConfig current = configSupplier.get();
        if (current == null) {
            throw new IllegalStateException("Auto-update config is not available");
        }
        return current;
    }

    private VerifiedConfig.AutoUpdate currentAutoUpdate() {
        VerifiedConfig current = currentConfig();
        return current.getAutoUpdate();
    }

    /**
     * Read on every use like the config, so a replaced client is used by the next request.
     */
    private MagicHttpClient currentClient() {
        MagicHttpClient current = clientSupplier.get();
        if (current == null) {
            throw new IllegalStateException("Auto-update HTTP client is not available");
        }
        return current;
    }

    private record VersionParts(int major, int minor, int patch) {
    }

    @FunctionalInterface
    private interface SupplierWithException<T> {
        T get() throws Exception;
    }
}
