/*
 * Builds a help sub-command whose only argument, an optional page number, reaches show as raw
 * text. show fetches the manager only when help runs, collects the usage line of each root handler
 * and sub-command that passes canUse for the sender, and sends one page of them between a
 * separator line and a page footer. Page size, colors and separator come from the logger's help
 * settings. Each falls back to a built-in value when the logger, its config or its help section is
 * null.
 */
package dev.ua.theroer.magicutils.commands;

import dev.ua.theroer.magicutils.config.logger.HelpSettings;
import dev.ua.theroer.magicutils.config.logger.LoggerConfig;
import dev.ua.theroer.magicutils.lang.Messages;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.utils.MsgFmt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * The help sub-command: the usage of every command and sub-command the sender may use, in pages.
 */
public final class HelpCommandSupport {
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private HelpCommandSupport() {
    }

    /**
     * The manager is read when help runs, so commands registered later are listed.
     */
    public static <S> SubCommandSpec<S> createHelpSubCommand(String name, LoggerCore logger, Supplier<CommandManager<?>> managerSupplier) {
        // The argument is optional with no default, so a bare help call passes null and show uses
        // page 1.
        SubCommandSpec.Argument page = new SubCommandSpec.Argument("page", String.class, true, null, false, null);
        return new SubCommandSpec<>(name, MagicPermissionDefault.TRUE, List.of(page),
                (sender, arguments) -> {
                    show(sender, logger, managerSupplier.get(), (String) arguments.get(0));
                    return CommandResult.success();
                });
    }

    private static void show(MagicSender sender, LoggerCore logger, CommandManager<?> manager, String pageText) {
        List<String> usages = new ArrayList<>();
        if (manager != null) {
            for (RegisteredCommand command : manager.commands()) {
                if (command.root() != null && command.canUse(sender, command.root())) {
                    usages.add(command.root().usage(command.name()));
                }
                for (SubCommandSpec<?> spec : command.subCommands()) {
                    if (command.canUse(sender, spec)) {
                        usages.add(spec.usage(command.name()));
                    }
                }
            }
        }
        LoggerConfig config = logger != null ? logger.getConfig() : null;
        HelpSettings help = config != null ? config.getHelp() : null;
        // A configured size of zero or below falls back to 7, which keeps the page count below
        // from dividing by zero.
        int pageSize = help != null && help.getPageSize() > 0 ? help.getPageSize() : 7;
        String primary = help != null ? help.getPrimaryColor() : "light_purple";
        String muted = help != null ? help.getMutedColor() : "gray";
        String line = help != null ? help.getLine() : "-----------------------------";
        // Ceiling division with a floor of one page: 15 usages at 7 per page give (15 + 6) / 7 = 3
        // pages, and no usages still give 1 page, so only the separator and footer are sent.
        int pages = Math.max(1, (usages.size() + pageSize - 1) / pageSize);
        int page;
        try {
            // Numbers out of range are clamped: "9" with 3 pages shows page 3 and "-2" shows page
            // 1. Text that is not a number reaches the catch.
            page = pageText == null ? 1 : Math.max(1, Math.min(pages, Integer.parseInt(pageText.trim())));
        } catch (NumberFormatException error) {
            page = 1;
        }
        Audience audience = sender.audience();
        // The separator and usages are escaped so angle brackets in them print as text instead of
        // being read as MiniMessage tags. The footer template is not escaped.
        audience.send(MessageParser.parseSmart("<color:" + muted + ">" + MINI.escapeTags(line) + "</color>"));
        // Page 3 of 15 usages at size 7 takes index 14 up to 15, so it holds one line.
        for (String usage : usages.subList((page - 1) * pageSize, Math.min(usages.size(), page * pageSize))) {
            audience.send(MessageParser.parseSmart("<color:" + primary + ">" + MINI.escapeTags(usage) + "</color>"));
        }
        String footer = MsgFmt.apply(Messages.getRaw("magicutils.help.page"), "page", page, "pages", pages);
        audience.send(MessageParser.parseSmart("<color:" + muted + ">" + footer + "</color>"));
    }
}
