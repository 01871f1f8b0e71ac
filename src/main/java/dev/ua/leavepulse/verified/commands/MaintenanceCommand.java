/*
 * Admin command, aliased as maint, that shows, enables or disables maintenance mode through a
 * MaintenanceController. Every action starts an asynchronous controller call and returns success
 * at once. The real outcome is sent to the sender later from the future's completion handler, so a
 * returned success only means the request was started. Status, success and error texts are all
 * looked up by message key. An absent maintenance message falls back to a default message key.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.maintenance.MaintenanceController;
import dev.ua.theroer.magicutils.annotations.CommandInfo;
import dev.ua.theroer.magicutils.annotations.Greedy;
import dev.ua.theroer.magicutils.annotations.OptionalArgument;
import dev.ua.theroer.magicutils.annotations.ParamName;
import dev.ua.theroer.magicutils.annotations.Sender;
import dev.ua.theroer.magicutils.annotations.SubCommand;
import dev.ua.theroer.magicutils.commands.CommandResult;
import dev.ua.theroer.magicutils.commands.MagicSender;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.List;

@CommandInfo(
        name = "maintenance",
        aliases = { "maint" },
        permission = "leavepulse.admin"
)
public final class MaintenanceCommand extends AbstractVerifiedCommand {
    private final MaintenanceController controller;

    public MaintenanceCommand(Platform platform, MaintenanceController controller, LoggerCore logger) {
        super(platform, logger);
        this.controller = controller;
    }

    // Running the bare command shows the same status block as the status subcommand.
    public CommandResult execute(@Sender MagicSender sender) {
        sendStatus(sender);
        return CommandResult.success();
    }

    @SubCommand(name = "status")
    public CommandResult status(@Sender MagicSender sender) {
        sendStatus(sender);
        return CommandResult.success();
    }

    @SubCommand(name = "on")
    public CommandResult enable(@Sender MagicSender sender,
                                @ParamName("message") @OptionalArgument @Greedy String message) {
        // The progress line goes out before the controller call, because the outcome reply only
        // arrives once the future completes.
        replyKey(sender, "leavepulse.command.maintenance.enable.progress");
        controller.enable(message).whenComplete((result, error) -> {
            // Any exception from the controller is shown through resolveErrorText, with the
            // generic unknown-error key as the fallback text.
            if (error != null) {
                replyKey(sender, "leavepulse.command.maintenance.enable.failed",
                        "error", resolveErrorText(sender, error, "leavepulse.word.unknown_error"));
                return;
            }

            // A null result is reported as a fresh enable with zero players kicked and the default
            // message.
            if (result == null) {
                replyKey(sender, "leavepulse.command.maintenance.enable.success.enabled",
                        "kicked", "0",
                        "message", safeMessage(sender, null));
                return;
            }

            // The suffix of the reply key comes from changed(). If maintenance was switched on, it
            // reads "enabled"; otherwise it reads "updated". Both replies carry the number of
            // affected players and the effective message.
            String action = result.changed() ? "enabled" : "updated";
            replyKey(sender, "leavepulse.command.maintenance.enable.success." + action,
                    "kicked", String.valueOf(result.affectedPlayers()),
                    "message", safeMessage(sender, result.message()));
        });
        // Returns immediately, while the reply above is still pending.
        return CommandResult.success();
    }

    @SubCommand(name = "off")
    public CommandResult disable(@Sender MagicSender sender) {
        replyKey(sender, "leavepulse.command.maintenance.disable.progress");
        controller.disable().whenComplete((result, error) -> {
            if (error != null) {
                replyKey(sender, "leavepulse.command.maintenance.disable.failed",
                        "error", resolveErrorText(sender, error, "leavepulse.word.unknown_error"));
                return;
            }

            // A null result and an unchanged result are both reported as "already disabled".
            if (result != null && result.changed()) {
                replyKey(sender, "leavepulse.command.maintenance.disable.success");
                return;
            }

            replyKey(sender, "leavepulse.command.maintenance.disable.already_disabled");
        });
        return CommandResult.success();
    }

    private void sendStatus(MagicSender sender) {
        controller.status().whenComplete((snapshot, error) -> {
            if (error != null) {
                replyKey(sender, "leavepulse.command.maintenance.status.failed",
                        "error", resolveErrorText(sender, error, "leavepulse.word.unknown_error"));
                return;
            }

            // If the controller returns no snapshot, the block shows maintenance as off with a
            // fixed fallback message, instead of failing.
            MaintenanceController.Snapshot safe = snapshot != null
                    ? snapshot
                    : new MaintenanceController.Snapshot(false, "Server is under maintenance.");

            HelpStyle style = resolveHelpStyle();
            block(style)
                    .header(tr(sender, "leavepulse.command.maintenance.status.title"))
                    .items(List.of(
                            item(sender, "leavepulse.command.maintenance.status.label.enabled",
                                    VerifiedMessages.raw(senderAudience(sender), safe.enabled()
                                            ? "leavepulse.word.yes"
                                            : "leavepulse.word.no")),
                            item(sender, "leavepulse.command.maintenance.status.label.message",
                                    safeMessage(sender, safe.message())),
                            item(sender, "leavepulse.command.maintenance.status.label.bypass",
                                    "leavepulse.maintenance.bypass | leavepulse.admin")
                    ))
                    .send(sender);
        });
    }

    // Hands the message to overrideText with the default maintenance message key, which is the
    // text used when the given message is missing.
    private String safeMessage(MagicSender sender, String message) {
        return overrideText(sender, message, "leavepulse.default.maintenance_message");
    }
}
