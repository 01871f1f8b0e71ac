/*
 * Static helper that adds the shared utility subcommands, help and diagnostics, to a root
 * MagicCommand. The help subcommand reads the command manager lazily through the supplier. The
 * diagnostics type parsers are registered on the manager's registry before the diagnostics
 * subcommands are built and attached.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.diagnostics.VerifiedDiagnosticsSupport;
import dev.ua.theroer.magicutils.commands.CommandManager;
import dev.ua.theroer.magicutils.commands.HelpCommandSupport;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.commands.SubCommandSpec;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.List;
import java.util.function.Supplier;

public final class VerifiedCommandSupport {

    private VerifiedCommandSupport() {
    }

    public static void attachRootUtilitySubCommands(MagicCommand command,
                                                    LoggerCore logger,
                                                    Supplier<? extends CommandManager<?>> commandManagerSupplier,
                                                    Supplier<DiagnosticsService> diagnosticsServiceSupplier) {
        // Does nothing if the command, logger or manager supplier is missing. The diagnostics
        // supplier may be null and is passed on as it is.
        if (command == null || logger == null || commandManagerSupplier == null) {
            return;
        }
        // Wraps the wildcard-bounded supplier in a plain Supplier<CommandManager<?>>, the type the
        // help factory takes.
        Supplier<CommandManager<?>> helpManagerSupplier = () -> commandManagerSupplier.get();
        command.addSubCommand(HelpCommandSupport.createHelpSubCommand("help", logger, helpManagerSupplier));
        // Calls the supplier right away, so a manager must already exist when this method runs,
        // not only when help is used.
        VerifiedDiagnosticsSupport.registerTypeParsers(commandManagerSupplier.get().getTypeParserRegistry());
        List<? extends SubCommandSpec<?>> diagnosticsSubCommands =
                VerifiedDiagnosticsSupport.createDiagnosticsSubCommands(logger, diagnosticsServiceSupplier);
        for (SubCommandSpec<?> diagnosticsSubCommand : diagnosticsSubCommands) {
            // Null entries in the diagnostics list are skipped rather than added.
            if (diagnosticsSubCommand != null) {
                command.addSubCommand(diagnosticsSubCommand);
            }
        }
    }
}
