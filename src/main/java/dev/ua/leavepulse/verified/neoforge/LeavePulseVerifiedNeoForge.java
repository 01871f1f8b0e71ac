/*
 * Boots the agent as a NeoForge mod. The constructor builds a MagicUtils runtime and then creates
 * the core service, the bridge and lifecycle relays, maintenance, the whitelist, optional
 * LuckPerms team sync and optional game auth, starting each one. Most of these are handed to the
 * runtime so that one close tears them down. The server does not exist at construction, so
 * components receive serverRef::get, which is null until ServerStartingEvent and again after
 * ServerStoppedEvent. Once built, the instance subscribes itself to the NeoForge bus, where it
 * registers commands and permission nodes, reports power on and off to the bridge, filters chat,
 * and closes the runtime on stop.
 */
package dev.ua.leavepulse.verified.neoforge;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.bridge.MinecraftToDiscordBridgeRelay;
import dev.ua.leavepulse.verified.commands.ChangePinCommand;
import dev.ua.leavepulse.verified.commands.GameAuthCommand;
import dev.ua.leavepulse.verified.commands.LeavePulseCommand;
import dev.ua.leavepulse.verified.commands.MaintenanceCommand;
import dev.ua.leavepulse.verified.commands.RegisterCommand;
import dev.ua.leavepulse.verified.commands.VerifiedCommandSupport;
import dev.ua.leavepulse.verified.commands.WhitelistCommand;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.diagnostics.VerifiedDiagnosticsSupport;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.lifecycle.PlatformPlayerLifecycleRelay;
import dev.ua.leavepulse.verified.metrics.BStatsConfigReader;
import dev.ua.leavepulse.verified.metrics.BStatsSnapshot;
import dev.ua.leavepulse.verified.metrics.PlaytimeTracker;
import dev.ua.leavepulse.verified.permissions.VerifiedPermissions;
import dev.ua.leavepulse.verified.placeholders.VerifiedPlaceholders;
import dev.ua.leavepulse.verified.team.LuckPermsTeamSyncService;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.Logger;
import dev.ua.theroer.magicutils.bootstrap.MagicRuntime;
import dev.ua.theroer.magicutils.bootstrap.NeoForgeBootstrap;
import dev.ua.theroer.magicutils.commands.CommandRegistry;
import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.platform.ManagedScheduler;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;
import dev.ua.theroer.magicutils.platform.neoforge.NeoForgePermissionBridge;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

import org.slf4j.LoggerFactory;

@Mod("leavepulse_verified")
public final class LeavePulseVerifiedNeoForge {
    /**
     * Holds the live server between ServerStartingEvent and ServerStoppedEvent. Components built
     * in the constructor read it through serverRef::get, so each must cope with null.
     */
    private final AtomicReference<MinecraftServer> serverRef = new AtomicReference<>();
    /**
     * The metrics provider reads this through includeFavicon::get, and it is rewritten at startup
     * and on each config change. The atomic keeps those writes visible across threads.
     */
    private final AtomicBoolean includeFavicon = new AtomicBoolean(false);
    /**
     * One tracker is shared by the metrics provider and the player lifecycle relay.
     */
    private final PlaytimeTracker playtime = new PlaytimeTracker();
    /**
     * One state object is shared by the gateway command handler, both relays and the chat filter
     * in onServerChat.
     */
    private final DiscordBridgeState bridgeState = new DiscordBridgeState();

    /**
     * Owns everything passed to manage, resource or onClose. It is set to null once closed on
     * server stop.
     */
    private MagicRuntime runtime;
    private ConfigManager configManager;
    private Logger magicLogger;
    private LeavePulseService service;
    private CommandRegistry commandRegistry;
    /**
     * Stays null when the service has no config at startup. In that case the whitelist command
     * receives null and the config-change callback skips the restart.
     */
    private WhitelistService whitelistService;
    /**
     * Non-null only if the config enabled game auth during construction. The auth commands and the
     * shutdown on stop both check for this.
     */
    private GameAuthService gameAuthService;
    private ManagedScheduler authScheduler;
    private NeoForgeMaintenanceController maintenanceController;
    private MinecraftToDiscordBridgeRelay minecraftToDiscordBridgeRelay;
    private Platform platform;
    private DiagnosticsService diagnosticsService;
    /**
     * Created only when the LuckPerms API class can be found. It is started later, in
     * onServerStarted.
     */
    private LuckPermsTeamSyncService teamSyncService;

    @SuppressWarnings("removal")
    public LeavePulseVerifiedNeoForge(ModContainer modContainer) {
        // The diagnostics configurer gets suppliers rather than values because service,
        // whitelistService, gameAuthService and maintenanceController are still unassigned here.
        // The suppliers let it read those fields after they are set below.
        NeoForgeBootstrap.RuntimeResult bootstrap = NeoForgeBootstrap.forMod("leavepulse-verified", serverRef::get)
                .slf4j(LoggerFactory.getLogger("LeavePulseAgent"))
                .configDir(FMLPaths.CONFIGDIR.get())
                .initLanguage(true)
                .bindLoggerLanguage(true)
                .setMessagesManager(true)
                .registerMessages(true)
                .addMagicUtilsMessages(true)
                .translations(VerifiedMessages::register)
                .enableCommands()
                .permissionPrefix("leavepulse")
                .opLevel(2)
                .enableDiagnostics()
                .configureDiagnostics(VerifiedDiagnosticsSupport.registryConfigurer(
                        () -> service,
                        () -> whitelistService,
                        () -> gameAuthService,
                        () -> maintenanceController,
                        () -> null
                ))
                .buildRuntime();

        runtime = bootstrap.runtime();
        platform = bootstrap.platform();
        configManager = bootstrap.configManager();
        magicLogger = bootstrap.logger();
        commandRegistry = bootstrap.commandRegistry();
        diagnosticsService = bootstrap.diagnosticsService();
        // The controller is managed so it closes with the runtime. It must exist before the
        // command handler and the metrics provider, which both take it.
        maintenanceController = runtime.manage("leavepulse.maintenance", new NeoForgeMaintenanceController(platform, serverRef::get));
        // The HTTP client is registered with the runtime under this key and passed to the command
        // handler, which uses it for avatar downloads.
        MagicHttpClient gatewayCommandClient = runtime.resource(
                "leavepulse.http.gatewayCommands",
                MagicHttpClient.builder(platform, configManager).build()
        ).require();
        NeoForgeGatewayCommandHandler commandHandler = new NeoForgeGatewayCommandHandler(
                serverRef::get,
                platform,
                magicLogger.getCore(),
                bridgeState,
                gatewayCommandClient,
                maintenanceController
        );
        String pluginVersion = resolveVersion(modContainer);
        service = runtime.manage("leavepulse.service", new LeavePulseService(runtime, magicLogger.getCore()));
        // Tries four bStats config locations in this order: the capitalised and then the lowercase
        // folder under the absolute NeoForge config dir, then the same two under a relative config
        // folder resolved against the working directory. The paths are rebuilt on each call.
        java.util.function.Supplier<BStatsSnapshot> bStatsSupplier = () -> {
            Path configDir = FMLPaths.CONFIGDIR.get().toAbsolutePath();

            return BStatsConfigReader.readFromCandidates(List.of(
                    configDir.resolve("bStats").resolve("config.yml"),
                    configDir.resolve("bstats").resolve("config.yml"),
                    Path.of("config", "bStats", "config.yml"),
                    Path.of("config", "bstats", "config.yml")
            ));
        };
        // The service starts before anything that needs its config or gateway client. Maintenance
        // state is passed as method references, so metrics read the controller's current values.
        service.start(
                new NeoForgeMetricsProvider(serverRef::get, includeFavicon::get, playtime, bStatsSupplier,
                        maintenanceController::isEnabled, maintenanceController::currentMessageText),
                commandHandler,
                pluginVersion,
                "neoforge"
        );
        // Team sync reaches the gateway through service::getGatewayClient, so it uses whatever
        // client the service holds at that moment.
        if (isLuckPermsAvailable()) {
            teamSyncService =
                    runtime.manage("leavepulse.teamSync", new LuckPermsTeamSyncService(magicLogger.getCore(), service::getGatewayClient));
            commandHandler.setTeamSyncService(teamSyncService);
        }
        // Both relays start at once and share bridgeState with the command handler and the chat
        // filter.
        minecraftToDiscordBridgeRelay = runtime.manage(
                "leavepulse.bridgeRelay",
                new MinecraftToDiscordBridgeRelay(platform, service, bridgeState)
        );
        minecraftToDiscordBridgeRelay.start();
        PlatformPlayerLifecycleRelay playerLifecycleRelay = runtime.manage("leavepulse.playerLifecycle",
                new PlatformPlayerLifecycleRelay(platform, service, playtime, bridgeState));
        playerLifecycleRelay.start();
        new NeoForgeMaintenanceListener(maintenanceController).register();
        VerifiedPlaceholders.register(service, pluginVersion);
        // Pairs with the register call above, so placeholders are unregistered when the runtime
        // closes.
        runtime.onClose("leavepulse.placeholders", VerifiedPlaceholders::unregister);

        // A null config skips the favicon flag, whitelist and game auth setup, leaving those
        // fields null.
        VerifiedConfig config = service.getConfig();
        if (config != null) {
            includeFavicon.set(config.getIngest().isIncludeFavicon());
            // The default maintenance message is a translation key resolved now and again on each
            // config change.
            maintenanceController.updateDefaultMessage(VerifiedMessages.raw("leavepulse.default.maintenance_message"));
            whitelistService = runtime.manage("leavepulse.whitelistService", new WhitelistService(magicLogger.getCore(), config, service::getGatewayClient));
            whitelistService.start();
            // The handler receives the whitelist service only after it has started.
            commandHandler.setWhitelistService(whitelistService);
            NeoForgeWhitelistListener whitelistListener = new NeoForgeWhitelistListener(whitelistService, config, serverRef::get);
            whitelistListener.register();
            // Game auth is decided once, here. The config-change callback below neither creates
            // nor removes it. Its timeout scheduler is runtime-managed, but the service itself is
            // not.
            if (config.getGameAuth() != null && config.getGameAuth().isEnabled()) {
                authScheduler = runtime.manage("leavepulse.authScheduler", TaskSchedulers.newManagedScheduler("leavepulse-auth-timeout"));
                gameAuthService = new GameAuthService(
                        magicLogger.getCore(),
                        service::getGatewayClient,
                        config,
                        authScheduler.executor()
                );
                NeoForgeGameAuthListener authListener = new NeoForgeGameAuthListener(serverRef::get, gameAuthService);
                authListener.register();
            }
        }
        // On each config change, this refreshes the favicon flag and the default maintenance
        // message, and restarts the whitelist service if one exists. The subscription handle is
        // managed by the runtime.
        runtime.manage("leavepulse.configSubscription", configManager.subscribeChanges(VerifiedConfig.class, (updated, sections) -> {
            includeFavicon.set(updated.getIngest().isIncludeFavicon());
            maintenanceController.updateDefaultMessage(VerifiedMessages.raw("leavepulse.default.maintenance_message"));
            if (whitelistService != null) {
                whitelistService.restart();
            }
        }));

        // Registered last, so the bus handlers only run after the fields above are set.
        NeoForge.EVENT_BUS.register(this);
        magicLogger.info("LeavePulseAgent enabled.");
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        LeavePulseCommand command = new LeavePulseCommand(platform, service, magicLogger.getCore());
        MaintenanceCommand maintenanceCommand = new MaintenanceCommand(platform, maintenanceController, magicLogger.getCore());
        WhitelistCommand whitelistCommand = new WhitelistCommand(platform, whitelistService, magicLogger.getCore());
        if (commandRegistry != null) {
            // Utility subcommands are attached to the root command before it is registered. The
            // diagnostics supplier yields null after server stop.
            VerifiedCommandSupport.attachRootUtilitySubCommands(
                    command,
                    magicLogger.getCore(),
                    commandRegistry::commandManager,
                    () -> diagnosticsService
            );
            commandRegistry.registerAllCommands(event.getDispatcher(), command, maintenanceCommand, whitelistCommand);
            if (gameAuthService != null) {
                commandRegistry.registerAllCommands(
                        event.getDispatcher(),
                        new GameAuthCommand(platform, gameAuthService, magicLogger.getCore()),
                        new RegisterCommand(platform, gameAuthService, magicLogger.getCore()),
                        new ChangePinCommand(platform, gameAuthService, magicLogger.getCore())
                );
            }
        }
    }

    @SubscribeEvent
    public void onGatherPermissions(PermissionGatherEvent.Nodes event) {
        // Each default permission is registered with its fallback op level first, so it exists
        // when the bridge adds its registered nodes to the event.
        for (VerifiedPermissions.PermissionDefault entry : VerifiedPermissions.permissionDefaults()) {
            NeoForgePermissionBridge.register(entry.permission(), entry.fallbackOpLevel());
        }
        NeoForgePermissionBridge.addRegisteredNodes(event);
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // This is the earliest point at which serverRef becomes non-null.
        serverRef.set(event.getServer());
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        if (maintenanceController != null) {
            // Records the MOTD in effect at startup. Any failure of the returned future is mapped
            // to null and otherwise ignored.
            maintenanceController.captureCurrentMotd().exceptionally(ignored -> null);
        }
        // LuckPerms registers its API as the server starts, after every mod is constructed.
        if (teamSyncService != null) {
            teamSyncService.start();
        }
        service.notifyBridgePowerEvent("power_on", "neoforge");
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        service.notifyBridgePowerEvent("power_off", "neoforge");
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // Cleared first so components see no server during teardown. gameAuthService is shut down
        // by hand because it was never passed to manage. Nulling runtime after close keeps a
        // repeated stop event from closing it twice.
        serverRef.set(null);
        if (gameAuthService != null) {
            gameAuthService.shutdown();
        }
        if (runtime != null) {
            runtime.close();
            runtime = null;
        }
        diagnosticsService = null;
    }

    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        // Messages the loop guard suppresses pass untouched before the filter is consulted. The
        // event is cancelled only when the bridge filter blocks the content, after sending the
        // sender the block message if it is non-blank.
        ServerPlayer sender = event.getPlayer();
        if (sender == null || bridgeState == null) {
            return;
        }
        String content = event.getMessage().getString();
        if (content == null || content.isBlank()) {
            return;
        }
        if (bridgeState.loopGuard().shouldSuppress(sender.getUUID(), content)) {
            return;
        }
        if (!bridgeState.shouldBlockMinecraftChat(content)) {
            return;
        }
        String blockMessage = bridgeState.minecraftChatFilterBlockMessage();
        if (blockMessage != null && !blockMessage.isBlank()) {
            sender.sendSystemMessage(Component.literal(blockMessage));
        }
        event.setCanceled(true);
    }

    private String resolveVersion(ModContainer modContainer) {
        // Reads the version from the mod metadata, falling back to "dev" when there is no
        // container.
        if (modContainer != null) {
            return modContainer.getModInfo().getVersion().toString();
        }
        return "dev";
    }

    private boolean isLuckPermsAvailable() {
        try {
            // The false argument loads the class without initialising it, so only its presence is
            // checked.
            Class.forName("net.luckperms.api.LuckPermsProvider", false, getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

}
