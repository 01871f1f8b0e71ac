/*
 * Handles the changepin player command. It checks that the sender has an id and that both PINs are
 * non-blank, then asks the auth service to change the PIN. The outcome is reported to the sender
 * when the asynchronous result arrives.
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

@CommandInfo(
        name = "changepin",
        permissionDefault = MagicPermissionDefault.TRUE
)
public final class ChangePinCommand extends AbstractVerifiedCommand {
    private final GameAuthCommandService authService;

    public ChangePinCommand(
            final Platform platform,
            final GameAuthCommandService authService,
            final LoggerCore logger
    ) {
        super(platform, logger);
        this.authService = authService;
    }

    /**
     * Replies from this command carry the prefix "[Auth] ".
     */
    @Override
    protected String commandLabel() {
        return "Auth";
    }

    public CommandResult execute(
            @Sender final MagicSender sender,
            @ParamName("oldPin") final String oldPin,
            @ParamName("newPin") final String newPin
    ) {
        UUID playerId = sender != null ? sender.id() : null;
        // A sender without an id gets the players-only reply and no request is made.
        if (playerId == null) {
            this.replyKey(sender, "leavepulse.command.auth.only_players");
            return CommandResult.failure(false);
        }
        if (oldPin == null || oldPin.isBlank() || newPin == null || newPin.isBlank()) {
            this.replyKey(sender, "leavepulse.command.auth.changepin.usage");
            return CommandResult.failure(false);
        }
        // A thrown error gets the generic failed message. A failed result shows its own error
        // text, resolved with the same failed key as fallback. The replies go through sendOutput,
        // which moves delivery to the main thread when needed.
        this.authService.changePin(playerId, oldPin, newPin).whenComplete((result, error) -> {
            if (error != null) {
                this.replyKey(sender, "leavepulse.command.auth.changepin.failed");
                return;
            }
            if (result.ok()) {
                this.replyKey(sender, "leavepulse.command.auth.changepin.success");
            } else {
                this.reply(sender, this.resolveErrorText(sender, result.errorMessage(), "leavepulse.command.auth.changepin.failed"));
            }
        });
        // Success here only means the request was started. The actual outcome is reported later by
        // the callback.
        return CommandResult.success();
    }
}
