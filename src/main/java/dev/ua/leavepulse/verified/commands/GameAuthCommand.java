/*
 * Handles the player login command by checking the sender and PIN, then passing the sender's id,
 * PIN and address to the auth service. The command returns success once the request has been
 * dispatched. The actual outcome reaches the sender only from the future's completion callback,
 * where result error codes are mapped to localized replies.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.auth.GameAuthResult;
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
 * Game authentication command: {@code /login <pin>}.
 *
 * <p>Passes the PIN to the auth service and reports the result.
 * All messages go through the localization system.</p>
 */
@CommandInfo(name = "login", permissionDefault = MagicPermissionDefault.TRUE)
public final class GameAuthCommand extends AbstractVerifiedCommand {
    /**
     * Port that performs the asynchronous login; this class never inspects or stores auth state
     * itself.
     */
    private final GameAuthCommandService authService;

    public GameAuthCommand(Platform platform, GameAuthCommandService authService, LoggerCore logger) {
        super(platform, logger);
        this.authService = authService;
    }

    @Override
    protected String commandLabel() {
        return "Auth";
    }

    /** {@code /login <pin>} */
    public CommandResult execute(@Sender MagicSender sender,
                                  @ParamName("pin") String pin) {
        return doLogin(sender, pin);
    }

    private CommandResult doLogin(MagicSender sender, String pin) {
        // A null sender, or one that yields no id, gets the only-players reply, and replyKey
        // receives that possibly-null sender.
        UUID playerId = sender != null ? sender.id() : null;
        if (playerId == null) {
            replyKey(sender, "leavepulse.command.auth.only_players");
            return CommandResult.failure(false);
        }
        if (pin == null || pin.isBlank()) {
            replyKey(sender, "leavepulse.command.auth.login.usage");
            return CommandResult.failure(false);
        }
        String ipAddress = sender.address();
        // The sender's address is passed along with the PIN. Any exceptional completion of the
        // future gets one generic failed reply, whatever the cause.
        authService.login(playerId, pin, ipAddress).whenComplete((result, error) -> {
            if (error != null) {
                replyKey(sender, "leavepulse.command.auth.login.failed");
                return;
            }
            if (result.ok()) {
                replyRichKey(sender, "leavepulse.command.auth.rich.success");
            } else {
                replyErrorByCode(sender, result);
            }
        });
        // Success here means only that the login request was started, not that the PIN was
        // accepted.
        return CommandResult.success();
    }

    /**
     * The locked and not_configured codes have their own keys. For other codes, a null
     * errorMessage, the text "Login failed" in any letter case, or a message that resolves to
     * nothing or blank gives the wrong-PIN reply. Otherwise the resolved text is sent as it is.
     */
    private void replyErrorByCode(MagicSender sender, GameAuthResult result) {
        String code = result.errorCode();
        if ("locked".equals(code)) {
            replyRichKey(sender, "leavepulse.command.auth.rich.locked");
        } else if ("not_configured".equals(code)) {
            replyKey(sender, "leavepulse.command.auth.not_configured");
        } else {
            String resolved = resolveKnownText(sender, result.errorMessage());
            if (resolved == null || resolved.isBlank() || result.errorMessage() == null
                    || result.errorMessage().equalsIgnoreCase("Login failed")) {
                replyRichKey(sender, "leavepulse.command.auth.rich.wrong_pin");
            } else {
                reply(sender, resolved);
            }
        }
    }
}
