/*
 * Looks up localized message text for the leavepulse namespace and formats it. Every lookup goes
 * through one resolver, which asks the registered language data first and uses the bundled English
 * table when a key is missing. The override helpers let a non-blank configured string replace that
 * text unless it still equals the English default. The known-text helpers turn fixed runtime error
 * strings, including ones with nested detail, into translated messages. register should run first
 * so the fallback language and bundle are in place.
 */
package dev.ua.leavepulse.verified.lang;

import dev.ua.theroer.magicutils.lang.BundledTranslations;
import dev.ua.theroer.magicutils.lang.LanguageManager;
import dev.ua.theroer.magicutils.lang.Messages;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.utils.MsgFmt;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.jetbrains.annotations.Nullable;

/**
 * Common message access helpers based on MagicUtils Messages.
 *
 * Keys are resolved through the registered language manager and fall back to the
 * bundled English translations of the leavepulse namespace.
 */
public final class VerifiedMessages {
    /**
     * Names the bundle for fallback lookups and for register, so both must use this same value.
     */
    private static final String NAMESPACE = "leavepulse";
    /**
     * Built once from the shared MiniMessage instance. It is handed to MsgFmt.apply by the escaped
     * and rich variants.
     */
    private static final Function<String, String> ESCAPE_TAGS = MiniMessage.miniMessage()::escapeTags;

    /**
     * Private so the class stays a holder of static helpers.
     */
    private VerifiedMessages() {
    }

    /**
     * Reads the English bundle directly. If the key is absent there too, the key itself comes
     * back, so callers never get null.
     */
    private static String fallback(String key) {
        return BundledTranslations.getNamespacedTranslations(NAMESPACE, "en").getOrDefault(key, key);
    }

    /**
     * With a null sender, the lookup uses the sender-free getRaw. A result that is null or equal
     * to the key is treated as a missing translation, so the bundled English text is used instead.
     */
    private static String resolved(@Nullable Object sender, String key) {
        String resolved = sender != null ? Messages.getRaw(sender, key) : Messages.getRaw(key);
        if (resolved == null || resolved.equals(key)) {
            return fallback(key);
        }
        return resolved;
    }

    /**
     * A null manager is ignored. The fallback language is set before the namespace bundle is
     * registered.
     */
    public static void register(LanguageManager manager) {
        if (manager == null) return;
        manager.setFallbackLanguage("en");
        manager.registerBundledTranslations(NAMESPACE);
    }

    public static String raw(String key) {
        return resolved(null, key);
    }

    public static String raw(@Nullable Object sender, String key) {
        return resolved(sender, key);
    }

    /**
     * Resolves the text for the sender's language, then passes the varargs to MsgFmt.apply for
     * substitution.
     */
    public static String raw(@Nullable Object sender, String key, Object... args) {
        return MsgFmt.apply(resolved(sender, key), args);
    }

    public static String raw(String key, Map<String, String> placeholders) {
        return MsgFmt.apply(resolved(null, key), placeholders);
    }

    /**
     * The audience is passed to the resolver as a plain sender object, so a null audience gives
     * the default lookup.
     */
    public static String raw(@Nullable Audience audience, String key, Map<String, String> placeholders) {
        return MsgFmt.apply(resolved(audience, key), placeholders);
    }

    public static String rawEscaped(String key) {
        return resolved(null, key);
    }

    public static String rawEscaped(@Nullable Object sender, String key) {
        return resolved(sender, key);
    }

    public static String rawEscaped(@Nullable Object sender, String key, Object... args) {
        return MsgFmt.apply(resolved(sender, key), ESCAPE_TAGS, args);
    }

    public static String rawEscaped(@Nullable Audience audience, String key, Map<String, String> placeholders) {
        return MsgFmt.apply(resolved(audience, key), ESCAPE_TAGS, placeholders);
    }

    /**
     * Blank or null config means no override. A value whose trimmed form equals the bundled
     * English text also counts as none, so an untouched default still follows the audience's
     * language.
     */
    public static boolean isConfiguredOverride(@Nullable String configured, String key) {
        if (configured == null || configured.isBlank()) {
            return false;
        }
        return !configured.trim().equals(fallback(key));
    }

    public static String resolveTextOverride(@Nullable String configured, String key) {
        return resolveTextOverride(null, configured, key);
    }

    public static String resolveTextOverride(@Nullable String configured, String key, Object... args) {
        return resolveTextOverride(null, configured, key, args);
    }

    public static String resolveTextOverride(@Nullable Audience audience, @Nullable String configured, String key) {
        // An accepted override is returned exactly as configured, untrimmed and without
        // formatting.
        return isConfiguredOverride(configured, key) ? configured : resolved(audience, key);
    }

    public static String resolveTextOverride(@Nullable Audience audience, @Nullable String configured, String key, Object... args) {
        if (isConfiguredOverride(configured, key)) {
            // Override text gets the same argument substitution the translated text would get, so
            // placeholders in config keep working.
            return MsgFmt.apply(configured, args);
        }
        return MsgFmt.apply(resolved(audience, key), args);
    }

    public static String resolveTextOverride(@Nullable Audience audience, @Nullable String configured, String key, Map<String, String> placeholders) {
        if (isConfiguredOverride(configured, key)) {
            return MsgFmt.apply(configured, placeholders);
        }
        return MsgFmt.apply(resolved(audience, key), placeholders);
    }

    public static String resolveRichOverride(@Nullable String configured, String key) {
        return resolveRichOverride(null, configured, key);
    }

    public static String resolveRichOverride(@Nullable Audience audience, @Nullable String configured, String key) {
        // Without arguments this behaves like the text variant. The rich variants differ only when
        // MsgFmt.apply is given the escape function.
        return isConfiguredOverride(configured, key) ? configured : resolved(audience, key);
    }

    public static String resolveRichOverride(@Nullable String configured, String key, Object... args) {
        return resolveRichOverride(null, configured, key, args);
    }

    public static String resolveRichOverride(@Nullable Audience audience, @Nullable String configured, String key, Object... args) {
        if (isConfiguredOverride(configured, key)) {
            // The escape function goes along with the arguments whether the template came from
            // config or from the translation.
            return MsgFmt.apply(configured, ESCAPE_TAGS, args);
        }
        return MsgFmt.apply(resolved(audience, key), ESCAPE_TAGS, args);
    }

    public static String resolveRichOverride(@Nullable Audience audience, @Nullable String configured, String key, Map<String, String> placeholders) {
        if (isConfiguredOverride(configured, key)) {
            return MsgFmt.apply(configured, ESCAPE_TAGS, placeholders);
        }
        return MsgFmt.apply(resolved(audience, key), ESCAPE_TAGS, placeholders);
    }

    /**
     * Resolve or auto-map known runtime messages to translation keys.
     */
    public static String resolveKnownText(String raw) {
        // Uses the audience-free lookup, so the result is in the default language.
        return resolveKnownText(null, raw);
    }

    public static String resolveKnownText(@Nullable Audience audience, String raw) {
        String resolved = tryResolveKnownText(audience, raw);
        // When nothing matches, or the translation is blank, the original string is returned
        // unchanged.
        return resolved == null || resolved.isBlank() ? raw : resolved;
    }

    public static String resolveKnownText(@Nullable Audience audience, String raw, String fallbackKey) {
        String resolved = resolveKnownText(audience, raw);
        if (resolved != null && !resolved.isBlank()) {
            return resolved;
        }
        // This is reached only when the text is null or blank. For example, a null raw resolves to
        // null above, so the fallback key is used. A null fallbackKey then returns raw itself.
        return fallbackKey != null ? raw(audience, fallbackKey) : raw;
    }

    public static String resolveKnownThrowable(@Nullable Audience audience, Throwable error, String fallbackKey) {
        // The deepest non-blank cause message is usually the most specific one, so it is the one
        // mapped.
        return resolveKnownText(audience, deepestMessage(error), fallbackKey);
    }

    public static String tryResolveKnownText(@Nullable Audience audience, String raw) {
        return tryResolveKnownText(audience, raw, 0);
    }

    /**
     * The depth guard means depths 0 through 4 are tried, so at most four nested prefixes below
     * the top message are unwrapped.
     */
    private static String tryResolveKnownText(@Nullable Audience audience, String raw, int depth) {
        // Limit recursion through nested detail messages.
        if (raw == null || depth > 4) {
            return null;
        }
        // Surrounding whitespace is dropped before matching, so padded messages still match.
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        // Lowercasing with Locale.ROOT makes the match case-insensitive regardless of the server's
        // default locale. Each case must still match the whole text, trailing punctuation
        // included.
        String key = switch (trimmed.toLowerCase(Locale.ROOT)) {
            case "config is not loaded" -> "leavepulse.error.config_not_loaded";
            case "reporter not initialized" -> "leavepulse.error.reporter_not_initialized";
            case "token is required" -> "leavepulse.error.token_required";
            case "link exchange response missing token" -> "leavepulse.error.link_exchange_missing_token";
            case "environment keypair not available" -> "leavepulse.error.environment_keypair_unavailable";
            case "public key not available" -> "leavepulse.error.public_key_unavailable";
            case "server client not configured" -> "leavepulse.error.server_client_not_configured";
            case "gateway client not configured" -> "leavepulse.error.gateway_client_not_configured";
            case "environment not enrolled. use /leavepulse connect or /leavepulse enroll first." ->
                    "leavepulse.error.environment_not_enrolled";
            case "project id is not enrolled. re-run /leavepulse enroll." ->
                    "leavepulse.error.project_not_enrolled";
            case "whitelist not configured", "whitelist config not configured" ->
                    "leavepulse.command.whitelist.not_configured";
            case "entries are empty" -> "leavepulse.error.whitelist_entries_empty";
            case "whitelist path is required" -> "leavepulse.error.whitelist_path_required";
            case "no entries found in whitelist.json" -> "leavepulse.error.whitelist_no_entries_found";
            case "game auth not enabled" -> "leavepulse.command.auth.not_configured";
            case "gateway not stable" -> "leavepulse.error.gateway_not_stable";
            case "gateway session is not ready" -> "leavepulse.error.gateway_session_not_ready";
            case "gateway not connected" -> "leavepulse.error.gateway_not_connected";
            case "gateway not ready" -> "leavepulse.error.gateway_not_ready";
            case "gateway request timeout" -> "leavepulse.error.gateway_request_timeout";
            case "auto-update manager is not initialized" -> "leavepulse.error.auto_update_manager_unavailable";
            case "auto-update scheduler is not available" -> "leavepulse.error.auto_update_scheduler_unavailable";
            case "update manifest is empty",
                 "manifest version is missing",
                 "manifest sha256 is missing",
                 "manifest does not contain download urls" -> "leavepulse.error.update_manifest_invalid";
            case "no downloaded update found. run update check first." -> "leavepulse.error.update_none_downloaded";
            case "plugin is not loaded from .jar in this runtime" -> "leavepulse.error.update_runtime_jar_missing";
            case "failed to parse enrollment response" -> "leavepulse.error.enrollment_response_invalid";
            case "failed to parse proof response" -> "leavepulse.error.proof_response_invalid";
            case "keypair not available, enrollment skipped" ->
                    "leavepulse.command.leavepulse.connect.warning.enrollment_skipped";
            case "auto-update manager initialized" ->
                    "leavepulse.command.leavepulse.update.message.manager_initialized";
            case "auto-update is disabled" ->
                    "leavepulse.command.leavepulse.update.message.disabled";
            case "checking for updates..." ->
                    "leavepulse.command.leavepulse.update.message.checking";
            case "already on latest version" ->
                    "leavepulse.command.leavepulse.update.message.up_to_date";
            case "major update blocked by allow_major=false" ->
                    "leavepulse.command.leavepulse.update.message.major_blocked";
            case "update available. use command to download/apply." ->
                    "leavepulse.command.leavepulse.update.message.available";
            case "update downloaded successfully" ->
                    "leavepulse.command.leavepulse.update.message.downloaded";
            case "update staged. restart server/proxy to apply." ->
                    "leavepulse.command.leavepulse.update.message.staged";
            case "manifest signature is invalid" ->
                    "leavepulse.command.leavepulse.update.message.signature_invalid";
            default -> null;
        };
        if (key != null) {
            // A matched key goes through the normal lookup with fallback, so the result is never
            // null.
            return raw(audience, key);
        }

        // Prefix patterns are checked on the original-case text, so unlike the exact table they
        // are case-sensitive.
        return tryResolveKnownPattern(audience, trimmed, depth);
    }

    private static String tryResolveKnownPattern(@Nullable Audience audience, String trimmed, int depth) {
        // The remainder after the prefix becomes the error placeholder, resolved again one level
        // deeper. For example, "Enrollment failed: Failed to sign proof: token is required" gives
        // the enroll-failed text at depth 0. Its detail hits the proof prefix at depth 1, whose
        // own detail maps exactly at depth 2.
        if (trimmed.startsWith("Enrollment failed: ")) {
            return raw(audience, "leavepulse.command.leavepulse.enroll.failed",
                    "error", resolveNestedDetail(audience, trimmed.substring("Enrollment failed: ".length()), depth));
        }
        if (trimmed.startsWith("Failed to sign proof: ")) {
            return raw(audience, "leavepulse.error.proof_sign_failed",
                    "error", resolveNestedDetail(audience, trimmed.substring("Failed to sign proof: ".length()), depth));
        }
        if (trimmed.startsWith("Invalid gateway token: ")) {
            return raw(audience, "leavepulse.error.invalid_gateway_token_detail",
                    "error", resolveNestedDetail(audience, trimmed.substring("Invalid gateway token: ".length()), depth));
        }
        if (trimmed.startsWith("Failed to apply gateway link: ")) {
            return raw(audience, "leavepulse.error.gateway_link_apply_failed",
                    "error", resolveNestedDetail(audience, trimmed.substring("Failed to apply gateway link: ".length()), depth));
        }
        if (trimmed.startsWith("Failed to fetch JWKS: HTTP ")) {
            // Everything after the prefix is taken as the status. For example, "Failed to fetch
            // JWKS: HTTP 404" gives status "404".
            String status = trimmed.substring("Failed to fetch JWKS: HTTP ".length()).trim();
            return raw(audience, "leavepulse.error.jwks_fetch_failed", "status", status);
        }
        if (trimmed.startsWith("Failed to parse JWKS: ")) {
            return raw(audience, "leavepulse.error.jwks_parse_failed",
                    "error", resolveNestedDetail(audience, trimmed.substring("Failed to parse JWKS: ".length()), depth));
        }
        if (trimmed.startsWith("Manifest platform mismatch: ")) {
            // The whole trimmed message, prefix included, is passed as the error, and no nested
            // resolution is done.
            return raw(audience, "leavepulse.error.update_manifest_invalid_detail", "error", trimmed);
        }
        if (trimmed.startsWith("Failed to download update artifact: ")) {
            return raw(audience, "leavepulse.error.update_download_failed",
                    "error", resolveNestedDetail(audience, trimmed.substring("Failed to download update artifact: ".length()), depth));
        }
        // Both the prefix and the closing parenthesis must be present. The status lies between
        // them, so "Enrollment failed (HTTP 503)" gives "503".
        if (trimmed.startsWith("Enrollment failed (HTTP ") && trimmed.endsWith(")")) {
            String status = trimmed.substring("Enrollment failed (HTTP ".length(), trimmed.length() - 1).trim();
            return raw(audience, "leavepulse.error.enrollment_http_failed", "status", status);
        }
        if (trimmed.startsWith("Proof submission failed (HTTP ") && trimmed.endsWith(")")) {
            String status = trimmed.substring("Proof submission failed (HTTP ".length(), trimmed.length() - 1).trim();
            return raw(audience, "leavepulse.error.proof_http_failed", "status", status);
        }
        // Null tells callers that no known form matched, so they can fall back to the raw text.
        return null;
    }

    private static String resolveNestedDetail(@Nullable Audience audience, String detail, int depth) {
        // Raising the depth here is what bounds the recursion between this method and
        // tryResolveKnownText.
        String nested = tryResolveKnownText(audience, detail, depth + 1);
        if (nested != null && !nested.isBlank()) {
            return nested;
        }
        // An unrecognised detail is kept as trimmed source text, so the outer message still shows
        // it. A null detail becomes an empty string.
        return detail != null ? detail.trim() : "";
    }

    /**
     * Walks the whole cause chain and keeps overwriting, so the last non-blank message found wins.
     * If every message is null or blank, null is returned.
     */
    private static String deepestMessage(Throwable error) {
        String message = null;
        Throwable current = error;
        while (current != null) {
            if (current.getMessage() != null && !current.getMessage().isBlank()) {
                message = current.getMessage();
            }
            current = current.getCause();
        }
        return message;
    }
}
