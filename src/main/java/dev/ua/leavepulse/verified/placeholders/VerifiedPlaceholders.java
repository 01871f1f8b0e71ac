/*
 * Registers the LeavePulse placeholders under one namespace and resolves each on every render into
 * text from a verified player stats snapshot. Playtime keys are made for each duration suffix, so
 * with the seven shown suffixes the three bases give twenty-one keys, plus five badge and
 * proof-field keys. Each resolver first works out a player identity from the argument or the
 * viewing audience, then fetches stats through the service and formats or extracts one value.
 * Every registered key is recorded in shared static state so that unregister can remove exactly
 * those keys later.
 */
package dev.ua.leavepulse.verified.placeholders;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.http.VerifiedPlayerStatsSnapshot;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.placeholders.MagicPlaceholders;
import dev.ua.theroer.magicutils.platform.Audience;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * Registers `leavepulse_*` placeholders that read verified player stats.
 *
 * <p>Stats are resolved on every render through
 * {@link LeavePulseService#getVerifiedPlayerStats(String, String)}.</p>
 *
 * <p>Each playtime placeholder is registered for every entry of
 * {@link DurationFormats#FORMAT_SUFFIXES}.</p>
 *
 */
public final class VerifiedPlaceholders {

    private static final String NAMESPACE = "leavepulse";
    /**
     * Static list shared by register and unregister, filled by registerKey in registration order;
     * it is the only record of which keys must be removed.
     */
    private static final List<String> REGISTERED_KEYS = new ArrayList<>();

    private VerifiedPlaceholders() {
    }

    public static void register(LeavePulseService service, String version) {
        MagicPlaceholders.registerNamespace(NAMESPACE, "LeavePulse", version);
        // Clearing only empties the tracking list; it does not call MagicPlaceholders.unregister
        // for keys listed there earlier.
        REGISTERED_KEYS.clear();

        for (String suffix : DurationFormats.FORMAT_SUFFIXES) {
            // Each lambda captures its own loop suffix, so "project_hms" always formats with
            // "_hms" no matter when it renders.
            registerKey("project" + suffix, (audience, arg) -> formatProject(service, audience, arg, suffix));
            registerKey("server" + suffix, (audience, arg) -> formatServer(service, audience, arg, suffix));
            registerKey("project_on" + suffix, (audience, arg) -> formatProjectOn(service, audience, arg, suffix));
        }
        registerKey("verified_badge", (audience, arg) -> resolveBadge(service, audience, arg));
        registerKey("verified_proof_scope", (audience, arg) -> resolveField(service, audience, arg, VerifiedPlayerStatsSnapshot::proofScope));
        registerKey("verified_proof_state", (audience, arg) -> resolveField(service, audience, arg, VerifiedPlayerStatsSnapshot::proofState));
        registerKey("verified_link_status", (audience, arg) -> resolveField(service, audience, arg, VerifiedPlayerStatsSnapshot::linkStatus));
        registerKey("verified_source", (audience, arg) -> resolveField(service, audience, arg, VerifiedPlayerStatsSnapshot::source));
    }

    public static void unregister() {
        for (String key : REGISTERED_KEYS) {
            MagicPlaceholders.unregister(NAMESPACE, key);
        }
        REGISTERED_KEYS.clear();
    }

    /**
     * All registration goes through here so that every key added to the namespace also lands in
     * REGISTERED_KEYS.
     */
    private static void registerKey(String key, MagicPlaceholders.PlaceholderResolver resolver) {
        MagicPlaceholders.register(NAMESPACE, key, resolver);
        REGISTERED_KEYS.add(key);
    }

    private static String formatProject(LeavePulseService service, Audience audience, String arg, String suffix) {
        VerifiedPlayerStatsSnapshot stats = resolveStats(service, audience, arg);
        return DurationFormats.format(suffix, stats.totalPlaytimeSeconds());
    }

    private static String formatServer(LeavePulseService service, Audience audience, String arg, String suffix) {
        VerifiedPlayerStatsSnapshot stats = resolveStats(service, audience, arg);
        return DurationFormats.format(suffix, stats.serverPlaytimeSeconds());
    }

    /**
     * A blank argument or an empty server key yields zero seconds in the requested format, e.g.
     * "0" for the bare key and "00:00:00" for "_hms", without querying the service.
     */
    private static String formatProjectOn(LeavePulseService service, Audience audience, String arg, String suffix) {
        // Argument format: "<serverKey>[,<player>]"
        if (arg == null || arg.isBlank()) {
            return DurationFormats.format(suffix, 0L);
        }
        String serverKey;
        String playerArg = null;
        int comma = arg.indexOf(',');
        if (comma >= 0) {
            serverKey = arg.substring(0, comma).trim();
            playerArg = arg.substring(comma + 1).trim();
            // "lobby," trims to an empty player part, which becomes null so resolveIdentity falls
            // back to the viewing audience, just as "lobby" with no comma does.
            if (playerArg.isEmpty()) {
                playerArg = null;
            }
        } else {
            serverKey = arg.trim();
        }
        if (serverKey.isEmpty()) {
            return DurationFormats.format(suffix, 0L);
        }
        VerifiedPlayerStatsSnapshot stats = resolveStats(service, audience, playerArg);
        return DurationFormats.format(suffix, stats.namedServerSeconds(serverKey));
    }

    private static String resolveField(
            LeavePulseService service,
            Audience audience,
            String arg,
            Function<VerifiedPlayerStatsSnapshot, String> extractor
    ) {
        VerifiedPlayerStatsSnapshot stats = resolveStats(service, audience, arg);
        String value = extractor.apply(stats);
        // Null and blank extracted values both render as an empty string, so a missing field never
        // shows as "null".
        return value == null || value.isBlank() ? "" : value;
    }

    private static String resolveBadge(LeavePulseService service, Audience audience, String arg) {
        VerifiedPlayerStatsSnapshot stats = resolveStats(service, audience, arg);
        String key = badgeKey(stats);
        return VerifiedMessages.raw(audience, key);
    }

    /**
     * Checks run in order: an unfound player is not verified, then the two scope and state pairs,
     * compared case-insensitively, then a "candidate" state under any scope counts as pending; any
     * other combination falls back to not verified.
     */
    private static String badgeKey(VerifiedPlayerStatsSnapshot stats) {
        if (!stats.found()) {
            return "leavepulse.placeholder.badge.not_verified";
        }
        String scope = stats.proofScope();
        String state = stats.proofState();
        if ("global".equalsIgnoreCase(scope) && "provider_proven".equalsIgnoreCase(state)) {
            return "leavepulse.placeholder.badge.verified_global";
        }
        if ("project".equalsIgnoreCase(scope) && "possession_proven".equalsIgnoreCase(state)) {
            return "leavepulse.placeholder.badge.verified_project";
        }
        if ("candidate".equalsIgnoreCase(state)) {
            return "leavepulse.placeholder.badge.pending";
        }
        return "leavepulse.placeholder.badge.not_verified";
    }


    /**
     * Returns an empty snapshot without calling the service when the service is null, no identity
     * resolves, or both id and name are blank.
     */
    private static VerifiedPlayerStatsSnapshot resolveStats(LeavePulseService service, Audience audience, String arg) {
        if (service == null) {
            return VerifiedPlayerStatsSnapshot.empty();
        }
        ResolvedPlayerIdentity identity = resolveIdentity(service, audience, arg);
        if (identity == null) {
            return VerifiedPlayerStatsSnapshot.empty();
        }
        boolean hasId = identity.playerId() != null && !identity.playerId().isBlank();
        boolean hasName = identity.playerName() != null && !identity.playerName().isBlank();
        if (!hasId && !hasName) {
            return VerifiedPlayerStatsSnapshot.empty();
        }
        // The id is "" for name-only arguments, so the service receives either a UUID string or a
        // name, with the name possibly null when no known name is found.
        return service.getVerifiedPlayerStats(identity.playerId(), identity.playerName());
    }

    /**
     * With no argument the viewer's UUID is used; a UUID-shaped argument is used as the id with
     * its known name looked up; any other argument is taken as a player name with an empty id.
     */
    private static ResolvedPlayerIdentity resolveIdentity(LeavePulseService service, Audience audience, String arg) {
        if (arg == null || arg.isBlank()) {
            if (audience == null) {
                return null;
            }
            UUID id = audience.id();
            if (id == null) {
                return null;
            }
            String playerId = id.toString();
            return new ResolvedPlayerIdentity(playerId, service.resolveVerifiedPlayerName(playerId));
        }

        String raw = arg.trim();
        if (looksLikeUuid(raw)) {
            String knownName = service.resolveVerifiedPlayerName(raw);
            return new ResolvedPlayerIdentity(raw, knownName);
        }
        return new ResolvedPlayerIdentity("", raw);
    }

    private static boolean looksLikeUuid(String value) {
        // Cheap UUID format check: length and dash count only.
        String normalized = value != null ? value.trim() : "";
        // A canonical UUID string is 32 hex digits plus 4 dashes in 8-4-4-4-12 groups, giving
        // length 36.
        return normalized.length() == 36 && normalized.chars().filter(ch -> ch == '-').count() == 4;
    }

    private record ResolvedPlayerIdentity(String playerId, String playerName) {
    }
}
