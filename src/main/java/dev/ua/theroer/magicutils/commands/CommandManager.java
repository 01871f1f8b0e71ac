package dev.ua.theroer.magicutils.commands;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registered commands and the argument parsers they use.
 *
 * @param <S> the platform's sender type
 */
public final class CommandManager<S> {
    private final TypeParserRegistry<S> typeParserRegistry = new TypeParserRegistry<>();
    /**
     * Insertion order is kept, and replacing a name keeps its original position.
     */
    private final Map<String, RegisteredCommand> commands = new LinkedHashMap<>();

    public TypeParserRegistry<S> getTypeParserRegistry() {
        return typeParserRegistry;
    }

    /**
     * A command registered again under its name replaces the earlier one.
     */
    synchronized void put(RegisteredCommand command) {
        commands.put(command.name(), command);
    }

    synchronized RegisteredCommand get(String name) {
        return commands.get(name);
    }

    public synchronized Collection<RegisteredCommand> commands() {
        // A snapshot, so callers can iterate over it while commands are being registered.
        return List.copyOf(commands.values());
    }
}
