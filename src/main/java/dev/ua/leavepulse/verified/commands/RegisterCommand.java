/*
 * Player command that registers a PIN for the sender's account through GameAuthCommandService. The
 * sender's id and network address are passed along. The command returns success once the request
 * is sent, and the result is reported asynchronously.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.theroer.magicutils.annotations.CommandInfo;
import dev.ua.theroer.magicutils.annotations.ParamName;
import dev.ua.theroer.magicutils.annotations.Sender;
import dev.ua.theroer.magicutils.commands.CommandResult;
import dev.ua.theroer.magicutils.commands.MagicPermissionDefault;
import dev.ua.theroer.magicutils.commands.MagicSender;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.UUID;

/**
 * permissionDefault TRUE makes the command available to every sender unless a permission setup
 * says otherwise.
 */
@CommandInfo(name = "register", permissionDefault = MagicPermissionDefault.TRUE)
public final class RegisterCommand extends AbstractVerifiedCommand {
    private final GameAuthCommandService authService;

    public RegisterCommand(Platform platform,
                           GameAuthCommandService authService,
                           LoggerCore logger) {
        super(platform, logger);
        this.authService = authService;
    }

    @Override
    protected String commandLabel() {
        return "Auth";
    }

    public CommandResult execute(@Sender MagicSender sender,
                                 @ParamName("pin") String pin) {
        // A sender without an id is refused with the "only players" message. A null sender is
        // handled the same way.
        UUID playerId = sender != null ? sender.id() : null;
        if (playerId == null) {
            replyKey(sender, "leavepulse.command.auth.only_players");
            return CommandResult.failure(false);
        }
        // A null or blank PIN gets the usage message and a failure result that the framework does
        // not escalate. The PIN is not checked further here.
        if (pin == null || pin.isBlank()) {
            replyKey(sender, "leavepulse.command.auth.register.usage");
            return CommandResult.failure(false);
        }
        String ipAddress = sender.address();
        authService.register(playerId, pin, ipAddress).whenComplete((result, error) -> {
            // A thrown error gets only the generic failure key. Its details are not shown to the
            // player.
            if (error != null) {
                replyKey(sender, "leavepulse.command.auth.register.failed");
                return;
            }
            if (result.ok()) {
                replyRichKey(sender, "leavepulse.command.auth.rich.success");
            } else {
                // A rejected registration shows the service's errorMessage, resolved through
                // resolveErrorText, with the generic failure key as the fallback.
                reply(sender, resolveErrorText(sender, result.errorMessage(), "leavepulse.command.auth.register.failed"));
            }
        });
        return CommandResult.success();
    }
}
