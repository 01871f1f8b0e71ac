package dev.ua.theroer.magicutils.commands;

/**
 * The outcome of a handler. A failure that asks for it gets the command's usage sent.
 */
public final class CommandResult {
    /**
     * Every success shares this one instance, so success() allocates nothing.
     */
    private static final CommandResult SUCCESS = new CommandResult(true, false);

    private final boolean success;
    /**
     * Only meaningful for failures; a success never asks for usage.
     */
    private final boolean sendUsage;

    private CommandResult(boolean success, boolean sendUsage) {
        this.success = success;
        this.sendUsage = sendUsage;
    }

    public static CommandResult success() {
        return SUCCESS;
    }

    /**
     * @param sendUsage false when the handler has already replied
     */
    public static CommandResult failure(boolean sendUsage) {
        return new CommandResult(false, sendUsage);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isSendUsage() {
        return sendUsage;
    }
}
