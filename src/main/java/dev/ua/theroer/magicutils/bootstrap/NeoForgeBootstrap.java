/*
 * Collects options in a Builder and assembles the NeoForge framework in buildRuntime. That
 * framework has a platform rooted at configDir/modName, a ConfigManager with LoggerConfig
 * registered, and a LoggerCore wrapped by a Logger. A language manager, a command registry and a
 * diagnostics service are added only when switched on. The platform and diagnostics service become
 * MagicRuntime framework parts, so they close after everything the mod manages. Each buildRuntime
 * call builds new objects from the builder's current options.
 */
package dev.ua.theroer.magicutils.bootstrap;

import dev.ua.theroer.magicutils.Logger;
import dev.ua.theroer.magicutils.commands.CommandManager;
import dev.ua.theroer.magicutils.commands.CommandRegistry;
import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.config.logger.LoggerConfig;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticRegistry;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.lang.LanguageManager;
import dev.ua.theroer.magicutils.lang.Messages;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.neoforge.NeoForgePlatform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import org.slf4j.LoggerFactory;

/**
 * Builds the framework for a NeoForge mod: platform, logger, config, language, commands and
 * diagnostics, all owned by one {@link MagicRuntime}.
 */
public final class NeoForgeBootstrap {
    private NeoForgeBootstrap() {
    }

    /**
     * @param modName        the folder name of the mod's own data under the config directory
     * @param serverSupplier null before the server starts and after it stops
     */
    public static Builder forMod(String modName, Supplier<MinecraftServer> serverSupplier) {
        return new Builder(modName, serverSupplier);
    }

    /**
     * commandRegistry and diagnosticsService are null unless enableCommands or enableDiagnostics
     * was called before buildRuntime.
     */
    public record RuntimeResult(MagicRuntime runtime, Platform platform, ConfigManager configManager, Logger logger,
                                CommandRegistry commandRegistry, DiagnosticsService diagnosticsService) {
    }

    public static final class Builder {
        private final String modName;
        private final Supplier<MinecraftServer> serverSupplier;
        /**
         * Applied in insertion order to the language manager, after the bundled magicutils
         * translations.
         */
        private final List<Consumer<LanguageManager>> translations = new ArrayList<>();
        private final List<Consumer<DiagnosticRegistry>> diagnosticsConfigurers = new ArrayList<>();
        private org.slf4j.Logger slf4j;
        /**
         * A relative path, so it resolves against the process working directory; the mod's own
         * folder is configDir/modName.
         */
        private Path configDir = Path.of("config");
        private boolean initLanguage;
        private boolean setMessagesManager;
        private boolean addMagicUtilsMessages;
        private boolean commands;
        private String permissionPrefix;
        /**
         * Handed to CommandRegistry and from there into each RegisteredCommand; it stays 2 unless
         * opLevel sets another value.
         */
        private int opLevel = 2;
        private boolean diagnostics;

        private Builder(String modName, Supplier<MinecraftServer> serverSupplier) {
            this.modName = modName;
            this.serverSupplier = serverSupplier;
            // Permission nodes use the mod name as their prefix until permissionPrefix replaces
            // it.
            this.permissionPrefix = modName;
        }

        public Builder slf4j(org.slf4j.Logger logger) {
            this.slf4j = logger;
            return this;
        }

        public Builder configDir(Path configDir) {
            this.configDir = configDir;
            return this;
        }

        public Builder initLanguage(boolean enabled) {
            this.initLanguage = enabled;
            return this;
        }

        /**
         * The logger writes no translated text of its own, so there is nothing to bind.
         */
        @Deprecated(forRemoval = true)
        public Builder bindLoggerLanguage(boolean enabled) {
            return this;
        }

        public Builder setMessagesManager(boolean enabled) {
            this.setMessagesManager = enabled;
            return this;
        }

        /**
         * Nothing looks the language manager up in the runtime; it is reached through Messages.
         */
        public Builder registerMessages(boolean enabled) {
            return this;
        }

        public Builder addMagicUtilsMessages(boolean enabled) {
            this.addMagicUtilsMessages = enabled;
            return this;
        }

        public Builder translations(Consumer<LanguageManager> consumer) {
            translations.add(consumer);
            return this;
        }

        public Builder enableCommands() {
            this.commands = true;
            return this;
        }

        public Builder permissionPrefix(String prefix) {
            this.permissionPrefix = prefix;
            return this;
        }

        public Builder opLevel(int level) {
            this.opLevel = level;
            return this;
        }

        public Builder enableDiagnostics() {
            this.diagnostics = true;
            return this;
        }

        /**
         * Called with the registry while building; the checks are not run then.
         */
        public Builder configureDiagnostics(Consumer<DiagnosticRegistry> consumer) {
            diagnosticsConfigurers.add(consumer);
            return this;
        }

        public RuntimeResult buildRuntime() {
            // An explicit slf4j logger wins; otherwise one named after the mod is used.
            org.slf4j.Logger console = slf4j != null ? slf4j : LoggerFactory.getLogger(modName);
            NeoForgePlatform platform = new NeoForgePlatform(serverSupplier, configDir.resolve(modName));
            // The ConfigManager works in the platform's config directory, so config files live
            // under the mod's own folder.
            ConfigManager configManager = new ConfigManager(platform.configDir(), console);
            configManager.register(LoggerConfig.class);
            // The core gets a supplier rather than the config object, so it reads LoggerConfig
            // from the manager when it asks, not once at build time.
            LoggerCore core = new LoggerCore(console, platform, () -> configManager.getConfig(LoggerConfig.class));
            Logger logger = new Logger(core);
            MagicRuntime runtime = new MagicRuntime(platform, configManager, console);
            // The platform is the first framework part, so reverse-order closing ends it last,
            // after the diagnostics service.
            runtime.addFrameworkPart(platform);
            // Of the objects built here, only the LoggerCore is registered for requireComponent
            // lookup.
            runtime.registerComponent(LoggerCore.class, core);

            // addMagicUtilsMessages, translations and setMessagesManager are read only inside this
            // branch, so without initLanguage they have no effect.
            if (initLanguage) {
                LanguageManager language = new LanguageManager("en");
                if (addMagicUtilsMessages) {
                    language.registerBundledTranslations("magicutils");
                }
                // Mod translations run after the bundled ones, in the order they were added.
                translations.forEach(consumer -> consumer.accept(language));
                if (setMessagesManager) {
                    Messages.setManager(language);
                }
            }

            CommandRegistry commandRegistry = null;
            if (commands) {
                // Each build gets a fresh CommandManager typed to CommandSourceStack. Commands
                // reach a dispatcher only when registerAllCommands is called on the returned
                // registry.
                commandRegistry = new CommandRegistry(new CommandManager<CommandSourceStack>(), permissionPrefix, opLevel, core);
            }

            DiagnosticsService diagnosticsService = null;
            if (diagnostics) {
                diagnosticsService = new DiagnosticsService();
                DiagnosticRegistry registry = diagnosticsService.registry();
                // Configurers run in the order they were added, before the service is added as a
                // framework part.
                diagnosticsConfigurers.forEach(consumer -> consumer.accept(registry));
                runtime.addFrameworkPart(diagnosticsService);
            }
            return new RuntimeResult(runtime, platform, configManager, logger, commandRegistry, diagnosticsService);
        }
    }
}
