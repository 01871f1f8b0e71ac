package dev.ua.theroer.magicutils.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of annotated command classes. Sub-commands built in code are added with
 * {@link #addSubCommand(SubCommandSpec)}.
 */
public abstract class MagicCommand {
    private final List<SubCommandSpec<?>> addedSubCommands = new ArrayList<>();

    protected MagicCommand() {
    }

    /**
     * A spec of the same name replaces the earlier one.
     */
    public void addSubCommand(SubCommandSpec<?> spec) {
        // Names compare ignoring case, matching the lower-cased sub-command lookup. One spec per
        // name remains, and the new one goes last.
        addedSubCommands.removeIf(existing -> existing.name().equalsIgnoreCase(spec.name()));
        addedSubCommands.add(spec);
    }

    List<SubCommandSpec<?>> addedSubCommands() {
        return addedSubCommands;
    }
}
