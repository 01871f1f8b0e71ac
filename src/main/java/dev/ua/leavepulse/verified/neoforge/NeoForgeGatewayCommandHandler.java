/*
 * Answers two gateway commands on NeoForge: setting the MOTD and replacing the server icon from a
 * URL. Both check their payload field first and return problems as an error GatewayCommandResult
 * in a normally completed future, not a failed one. A MOTD goes through the maintenance controller
 * when one was given, which the constructor also hands to the base class. Otherwise it is set
 * directly on the server on the main thread. The icon is downloaded with the injected HTTP client.
 */
package dev.ua.leavepulse.verified.neoforge;

import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.gateway.AbstractGatewayCommandHandler;
import dev.ua.leavepulse.verified.gateway.GatewayCommandResult;
import dev.ua.leavepulse.verified.gateway.GatewayCommandUtils;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public final class NeoForgeGatewayCommandHandler extends AbstractGatewayCommandHandler {
    private final Supplier<MinecraftServer> serverSupplier;
    private final Path iconPath;
    private final MagicHttpClient httpClient;
    private final NeoForgeMaintenanceController maintenanceController;

    public NeoForgeGatewayCommandHandler(Supplier<MinecraftServer> serverSupplier,
                                         Platform platform,
                                         LoggerCore logger,
                                         DiscordBridgeState bridgeState,
                                         MagicHttpClient httpClient,
                                         NeoForgeMaintenanceController maintenanceController) {
        super(platform, logger, bridgeState);
        this.serverSupplier = serverSupplier;
        // A relative path, so it resolves against the process working directory.
        this.iconPath = Paths.get("server-icon.png");
        // A null client fails here, at construction, rather than at the first avatar command.
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.maintenanceController = maintenanceController;
        setMaintenanceController(maintenanceController);
    }

    @Override
    protected CompletableFuture<GatewayCommandResult> handleMotdCommand(Map<String, Object> payload) {
        // A missing, non-string or blank "motd" value is rejected before the server is touched.
        String motd = payload != null && payload.get("motd") instanceof String value ? value : "";
        if (motd.isBlank()) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("motd is empty"));
        }
        if (maintenanceController != null) {
            // A false result from the controller becomes an "unsupported" error, and an exception
            // becomes an error carrying its message.
            return maintenanceController.setBaseMotd(motd)
                    .thenApply(updated -> updated
                            ? GatewayCommandResult.ok(Map.of("motd", motd))
                            : GatewayCommandResult.error("motd update not supported"))
                    .exceptionally(error -> GatewayCommandResult.error(error.getMessage()));
        }
        // Used only when there is no controller: the lambda goes to runOnMain, and a null server
        // or an exception from setMotd becomes an error result.
        return runOnMain(() -> {
            MinecraftServer server = serverSupplier != null ? serverSupplier.get() : null;
            if (server == null) {
                return GatewayCommandResult.error("server not available");
            }
            try {
                server.setMotd(motd);
                return GatewayCommandResult.ok(Map.of("motd", motd));
            } catch (Exception e) {
                return GatewayCommandResult.error("motd update failed: " + e.getMessage());
            }
        });
    }

    @Override
    protected CompletableFuture<GatewayCommandResult> handleAvatarCommand(Map<String, Object> payload) {
        // A missing, non-string or blank "url" value is rejected without downloading.
        String url = payload != null && payload.get("url") instanceof String value ? value : "";
        if (url.isBlank()) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("url is empty"));
        }
        // On success, the result reports the path that the download returned.
        return GatewayCommandUtils.downloadToFile(httpClient, url, iconPath)
                .thenApply(path -> GatewayCommandResult.ok(Map.of("icon_path", path.toString())))
                .exceptionally(error -> GatewayCommandResult.error(error.getMessage()));
    }
}
