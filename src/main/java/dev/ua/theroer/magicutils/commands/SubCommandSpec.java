package dev.ua.theroer.magicutils.commands;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/**
 * One handler of a command with its arguments: an annotated method, or a sub-command built in
 * code. Arguments are filled by position; optional ones come last.
 *
 * @param <S> the platform's sender type
 */
public final class SubCommandSpec<S> {
    private final String name;
    private final MagicPermissionDefault permissionDefault;
    private final List<Argument> arguments;
    private final Handler handler;

    public SubCommandSpec(String name, MagicPermissionDefault permissionDefault, List<Argument> arguments, Handler handler) {
        this.name = name;
        this.permissionDefault = permissionDefault;
        // This is a copy, so the caller's list can change afterwards without effect.
        this.arguments = List.copyOf(arguments);
        this.handler = handler;
    }

    public String name() {
        return name;
    }

    public MagicPermissionDefault permissionDefault() {
        return permissionDefault;
    }

    public List<Argument> arguments() {
        return arguments;
    }

    public Handler handler() {
        return handler;
    }

    /**
     * For example {@code /leavepulse connect <code> [confirm]}.
     */
    public String usage(String label) {
        StringBuilder usage = new StringBuilder("/").append(label);
        // An empty name adds no word, so the usage is just the label followed by the arguments.
        if (!name.isEmpty()) {
            usage.append(' ').append(name);
        }
        for (Argument argument : arguments) {
            // Required arguments are shown in angle brackets and optional ones in square brackets,
            // in declaration order.
            usage.append(' ').append(argument.optional() ? "[" + argument.name() + "]" : "<" + argument.name() + ">");
        }
        return usage.toString();
    }

    /**
     * @param defaultValue read as typed when the argument is left out; null for none
     * @param suggestions  completions, or null to take those of the type
     */
    public record Argument(String name, Class<?> type, boolean optional, String defaultValue, boolean greedy,
                           Supplier<? extends Collection<String>> suggestions) {
    }

    /**
     * The handler may throw any exception. It returns failure(false) when it has already replied
     * to the sender.
     */
    @FunctionalInterface
    public interface Handler {
        /**
         * @param arguments the converted arguments in order, null for those left out
         */
        CommandResult execute(MagicSender sender, List<Object> arguments) throws Exception;
    }
}
