/*
 * Builds metrics snapshots from a live NeoForge server: player counts, supported version, MOTD, an
 * optional favicon and a map of extras. Each snapshot call fetches the server through the supplier
 * and returns an empty snapshot when none is available. Extras are filled in a fixed order from
 * the collaborators passed to the constructor: base fields for the snapshot kind, bStats data,
 * version details, playtime, then maintenance state.
 */
package dev.ua.leavepulse.verified.neoforge;

import dev.ua.leavepulse.verified.metrics.BStatsSnapshot;
import dev.ua.leavepulse.verified.metrics.FaviconCache;
import dev.ua.leavepulse.verified.metrics.MetricsExtras;
import dev.ua.leavepulse.verified.metrics.MetricsProvider;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshot;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshotKind;
import dev.ua.leavepulse.verified.metrics.PlaytimeTracker;
import dev.ua.leavepulse.verified.version.MinecraftVersionInfo;
import dev.ua.leavepulse.verified.version.MinecraftVersionSupport;
import dev.ua.leavepulse.verified.version.ViaVersionSupport;

import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/**
 * Collects live metrics from NeoForge server.
 */
public final class NeoForgeMetricsProvider implements MetricsProvider {
    private final Supplier<MinecraftServer> serverSupplier;
    /**
     * Checked on every snapshot, so favicon inclusion can change without rebuilding the provider.
     */
    private final BooleanSupplier includeFavicon;
    private final FaviconCache faviconCache;
    private final PlaytimeTracker playtime;
    private final Supplier<BStatsSnapshot> bStatsSupplier;
    private final BooleanSupplier maintenanceEnabled;
    private final Supplier<String> maintenanceMessageSupplier;

    /**
     * Creates metrics provider.
     *
     * @param serverSupplier server supplier
     * @param includeFavicon favicon inclusion flag
     * @param playtime playtime tracker
     * @param bStatsSupplier bStats snapshot supplier
     * @param maintenanceEnabled maintenance state flag
     * @param maintenanceMessageSupplier maintenance message supplier
     */
    public NeoForgeMetricsProvider(Supplier<MinecraftServer> serverSupplier,
                                   BooleanSupplier includeFavicon,
                                   PlaytimeTracker playtime,
                                   Supplier<BStatsSnapshot> bStatsSupplier,
                                   BooleanSupplier maintenanceEnabled,
                                   Supplier<String> maintenanceMessageSupplier) {
        this.serverSupplier = serverSupplier;
        // Null flags and message supplier are replaced with defaults (false, empty message) so
        // later calls skip null checks; the server supplier, playtime tracker and bStats supplier
        // stay nullable and are checked where used.
        this.includeFavicon = includeFavicon != null ? includeFavicon : () -> false;
        // Relative path, so the icon file is resolved against the process working directory.
        this.faviconCache = new FaviconCache(Paths.get("server-icon.png"));
        this.playtime = playtime;
        this.bStatsSupplier = bStatsSupplier;
        this.maintenanceEnabled = maintenanceEnabled != null ? maintenanceEnabled : () -> false;
        this.maintenanceMessageSupplier = maintenanceMessageSupplier != null ? maintenanceMessageSupplier : () -> "";
    }

    @Override
    public MetricsSnapshot snapshot() {
        // The no-argument form always produces a full snapshot.
        return snapshot(MetricsSnapshotKind.FULL);
    }

    @Override
    public MetricsSnapshot snapshot(MetricsSnapshotKind kind) {
        MinecraftServer server = serverSupplier != null ? serverSupplier.get() : null;
        if (server == null) {
            return MetricsSnapshot.empty();
        }
        // Counts stay null, not zero, when the player list is missing, so an absent value can be
        // told apart from an empty server.
        Integer online = server.getPlayerList() != null ? server.getPlayerList().getPlayers().size() : null;
        Integer maxPlayers = server.getPlayerList() != null ? server.getPlayerList().getMaxPlayers() : null;
        MinecraftVersionInfo versionInfo = resolveVersion(server);
        String version = versionInfo.displayVersion();
        String motd = server.getMotd() != null ? server.getMotd() : "";
        String favicon = "";
        // The favicon stays an empty string unless the flag is on at call time.
        if (includeFavicon.getAsBoolean()) {
            favicon = faviconCache.load();
        }
        Map<String, Object> extras = MetricsExtras.base(kind);
        MetricsExtras.appendBStats(extras, bStatsSupplier != null ? bStatsSupplier.get() : null);
        versionInfo.appendExtras(extras);
        if (playtime != null) {
            playtime.appendExtras(extras);
        }
        // The maintenance flag and message suppliers are passed unevaluated; they are never null
        // here because of the constructor defaults.
        MetricsExtras.appendMaintenance(extras, maintenanceEnabled, maintenanceMessageSupplier);
        return new MetricsSnapshot(online, maxPlayers, version, motd, favicon, extras);
    }

    /**
     * Prefers the supported range reported by ViaVersion support; if that is empty, falls back to
     * loosely parsing the server's own version string, and a null or blank version yields empty
     * info.
     */
    private MinecraftVersionInfo resolveVersion(MinecraftServer server) {
        if (server == null) {
            return MinecraftVersionInfo.empty();
        }
        MinecraftVersionInfo via = ViaVersionSupport.detectSupportedRange().orElse(MinecraftVersionInfo.empty());
        if (!via.isEmpty()) {
            return via;
        }
        String serverVersion = server.getServerVersion();
        if (serverVersion != null && !serverVersion.isBlank()) {
            return MinecraftVersionSupport.parseLoose(serverVersion, "neoforge");
        }
        return MinecraftVersionInfo.empty();
    }
}
