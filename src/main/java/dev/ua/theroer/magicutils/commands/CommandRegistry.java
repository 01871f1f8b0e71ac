/*
 * Turns annotated MagicCommand classes into RegisteredCommand descriptions by reflection, then
 * adds each name and alias to a brigadier dispatcher as a literal plus one greedy string node. At
 * run time, brigadier hands the raw remainder to dispatch, which tokenizes it, picks a sub-command
 * or the root execute method, and checks permission. It then binds tokens to typed values through
 * the manager's parsers and calls the handler. suggest reuses the same tokenizer and lookup for
 * tab completion. Each handler looks its command up by name in the CommandManager when it runs, so
 * a later registration under that name takes over.
 */
package dev.ua.theroer.magicutils.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.ua.theroer.magicutils.annotations.CommandInfo;
import dev.ua.theroer.magicutils.annotations.DefaultValue;
import dev.ua.theroer.magicutils.annotations.Greedy;
import dev.ua.theroer.magicutils.annotations.OptionalArgument;
import dev.ua.theroer.magicutils.annotations.ParamName;
import dev.ua.theroer.magicutils.annotations.Sender;
import dev.ua.theroer.magicutils.annotations.SubCommand;
import dev.ua.theroer.magicutils.annotations.Suggest;
import dev.ua.theroer.magicutils.lang.Messages;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.neoforge.NeoForgePermissionBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;

/**
 * Puts annotated commands into the game's brigadier dispatcher. Each name and alias becomes a
 * literal with one optional greedy "args" node; tokenizing, binding, permission checks and
 * suggestions happen here, so tokens such as {@code page:2} pass unchanged.
 */
public final class CommandRegistry {
    /**
     * The key of the single greedy argument node; dispatch reads the typed text back under this
     * key.
     */
    private static final String ARGS = "args";

    private final CommandManager<CommandSourceStack> manager;
    private final String permissionPrefix;
    private final int opLevel;
    private final LoggerCore logger;

    public CommandRegistry(CommandManager<CommandSourceStack> manager, String permissionPrefix, int opLevel, LoggerCore logger) {
        this.manager = manager;
        this.permissionPrefix = permissionPrefix;
        this.opLevel = opLevel;
        this.logger = logger;
    }

    public CommandManager<CommandSourceStack> commandManager() {
        return manager;
    }

    /**
     * Registers each command under its name and aliases, replacing an earlier registration of the
     * same name, and publishes its derived permission nodes.
     */
    public void registerAllCommands(CommandDispatcher<CommandSourceStack> dispatcher, MagicCommand... commands) {
        for (MagicCommand command : commands) {
            if (command == null) {
                continue;
            }
            // describe throws for a class without @CommandInfo, which ends the loop and leaves the
            // commands after it unregistered.
            RegisteredCommand registered = describe(command);
            manager.put(registered);
            // Derived permission nodes are published before any literal goes into the dispatcher.
            registered.derivedNodes().forEach(NeoForgePermissionBridge::register);
            List<String> labels = new ArrayList<>();
            labels.add(registered.name());
            labels.addAll(registered.aliases());
            for (String label : labels) {
                // Aliases capture the primary name, so /alias and /name reach the same
                // RegisteredCommand; label is used only for messages and usage text.
                String name = registered.name();
                // The node is hidden and refused when no command is stored under the name, or when
                // the source may use none of its parts.
                dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal(label)
                        .requires(source -> current(name) != null && current(name).canUseAny(source))
                        .executes(context -> dispatch(name, label, context, ""))
                        .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument(ARGS, StringArgumentType.greedyString())
                                .suggests((context, builder) -> suggest(name, context, builder))
                                .executes(context -> dispatch(name, label, context, StringArgumentType.getString(context, ARGS)))));
            }
        }
    }

    private RegisteredCommand current(String name) {
        return manager.get(name);
    }

    private RegisteredCommand describe(MagicCommand command) {
        CommandInfo info = command.getClass().getAnnotation(CommandInfo.class);
        if (info == null) {
            throw new IllegalArgumentException(command.getClass().getName() + " has no @CommandInfo");
        }
        SubCommandSpec<?> root = null;
        List<SubCommandSpec<?>> subCommands = new ArrayList<>();
        // getMethods returns public methods only, inherited ones included; static methods and
        // those declared by Object are skipped.
        for (Method method : command.getClass().getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
                continue;
            }
            SubCommand sub = method.getAnnotation(SubCommand.class);
            if (sub != null) {
                subCommands.add(fromMethod(command, method, sub.name(), sub.permissionDefault()));
            } else if (method.getName().equals("execute") && method.getReturnType() == CommandResult.class) {
                root = fromMethod(command, method, "", info.permissionDefault());
            }
        }
        // Sub-commands added in code come after the annotated ones.
        subCommands.addAll(command.addedSubCommands());
        return new RegisteredCommand(info.name(), List.of(info.aliases()), info.permission(), permissionPrefix, opLevel, root, subCommands);
    }

    private SubCommandSpec<?> fromMethod(MagicCommand command, Method method, String name, MagicPermissionDefault permissionDefault) {
        List<SubCommandSpec.Argument> arguments = new ArrayList<>();
        // -1 means the method has no @Sender parameter, so every slot is filled from the bound
        // values.
        int senderIndex = -1;
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            if (parameter.isAnnotationPresent(Sender.class)) {
                senderIndex = i;
                continue;
            }
            ParamName paramName = parameter.getAnnotation(ParamName.class);
            DefaultValue defaultValue = parameter.getAnnotation(DefaultValue.class);
            Suggest suggest = parameter.getAnnotation(Suggest.class);
            arguments.add(new SubCommandSpec.Argument(
                    paramName != null ? paramName.value() : parameter.getName(),
                    parameter.getType(),
                    parameter.isAnnotationPresent(OptionalArgument.class) || defaultValue != null,
                    defaultValue != null ? defaultValue.value() : null,
                    parameter.isAnnotationPresent(Greedy.class),
                    suggest != null ? suggestionMethod(command, suggest.value()) : null));
        }
        int sender = senderIndex;
        // Lets reflection call the method even when the command's class is not public.
        method.setAccessible(true);
        return new SubCommandSpec<>(name, permissionDefault, arguments, (magicSender, values) -> {
            Object[] args = new Object[parameters.length];
            int next = 0;
            for (int i = 0; i < args.length; i++) {
                // The bound values fill the non-sender slots in order. Example: with parameters
                // (@Sender s, int page, String q) and values [2, "x"], args becomes [sender, 2,
                // "x"].
                args[i] = i == sender ? magicSender : values.get(next++);
            }
            try {
                return (CommandResult) method.invoke(command, args);
            } catch (InvocationTargetException error) {
                // Unwraps the handler's own exception so dispatch reports the real cause; a cause
                // that is not an Exception stays wrapped.
                throw error.getCause() instanceof Exception cause ? cause : error;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Supplier<Collection<String>> suggestionMethod(MagicCommand command, String methodName) {
        return () -> {
            try {
                // The method is looked up by name on every completion request. A missing method, a
                // result that is not a Collection, or a thrown error each give no suggestions.
                Object result = command.getClass().getMethod(methodName).invoke(command);
                return result instanceof Collection<?> values ? (Collection<String>) values : List.of();
            } catch (ReflectiveOperationException | RuntimeException error) {
                return List.of();
            }
        };
    }

    private int dispatch(String name, String label, CommandContext<CommandSourceStack> context, String input) {
        RegisteredCommand command = current(name);
        MagicSender sender = new MagicSender(context.getSource());
        List<Token> tokens = tokenize(input);
        SubCommandSpec<?> spec = tokens.isEmpty() ? null : command.subCommand(tokens.get(0).text());
        if (spec != null) {
            tokens = tokens.subList(1, tokens.size());
        } else if (command.root() != null && (tokens.isEmpty() || !command.root().arguments().isEmpty())) {
            spec = command.root();
        } else {
            Messages.send(sender.audience(), "magicutils.command.unknown_subcommand", "command", label, "subcommand", tokens.isEmpty() ? "" : tokens.get(0).text());
            return 0;
        }
        // Permission is checked before binding, so a sender without permission never sees parse
        // errors.
        if (!command.canUse(context.getSource(), spec)) {
            Messages.send(sender.audience(), "magicutils.command.no_permission", "command", label);
            return 0;
        }
        List<Object> values = bind(spec, tokens, input, sender, label);
        if (values == null) {
            return 0;
        }
        try {
            CommandResult result = spec.handler().execute(sender, values);
            // Brigadier gets 1 only on success. Failure and null results return 0, and usage text
            // is sent only when the result asks for it.
            if (result != null && result.isSuccess()) {
                return 1;
            }
            if (result != null && result.isSendUsage()) {
                Messages.send(sender.audience(), "magicutils.command.usage", "usage", spec.usage(label));
            }
            return 0;
        } catch (Exception error) {
            if (logger != null) {
                logger.warn("Command /" + label + " failed: " + error);
            }
            Messages.send(sender.audience(), "magicutils.command.error", "command", label);
            return 0;
        }
    }

    /**
     * The converted values in argument order, or null after replying when an argument is missing,
     * extra or of the wrong form.
     */
    private List<Object> bind(SubCommandSpec<?> spec, List<Token> tokens, String input, MagicSender sender, String label) {
        List<Object> values = new ArrayList<>();
        int next = 0;
        for (SubCommandSpec.Argument argument : spec.arguments()) {
            String text;
            if (next < tokens.size()) {
                // A greedy argument takes the raw input from its token's start to the end, keeping
                // inner spacing and quotes. Token starts are offsets in the full input,
                // sub-command included. Example: for input say hello  world, the second token
                // starts at 4, so the text is "hello  world".
                text = argument.greedy() ? input.substring(tokens.get(next).start()).strip() : tokens.get(next).text();
                // A greedy argument uses up every remaining token, so arguments after it can only
                // take their defaults or null.
                next = argument.greedy() ? tokens.size() : next + 1;
            } else if (argument.defaultValue() != null) {
                // Default text goes through the same parser as typed text, so an invalid default
                // fails like a typed one.
                text = argument.defaultValue();
            } else if (argument.optional()) {
                values.add(null);
                continue;
            } else {
                Messages.send(sender.audience(), "magicutils.command.usage", "usage", spec.usage(label));
                return null;
            }
            try {
                values.add(manager.getTypeParserRegistry().parse(argument.type(), text));
            } catch (RuntimeException error) {
                Messages.send(sender.audience(), "magicutils.command.invalid_argument", "argument", argument.name(), "value", text);
                return null;
            }
        }
        // Tokens left after the last argument count as a usage error, not as ignored input.
        if (next < tokens.size()) {
            Messages.send(sender.audience(), "magicutils.command.usage", "usage", spec.usage(label));
            return null;
        }
        return values;
    }

    private CompletableFuture<Suggestions> suggest(String name, CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        RegisteredCommand command = current(name);
        if (command == null) {
            return Suggestions.empty();
        }
        String input = builder.getRemaining();
        List<Token> tokens = tokenize(input);
        // fresh means the cursor follows whitespace or nothing, so a new word is being started and
        // the prefix is empty.
        boolean fresh = input.isEmpty() || Character.isWhitespace(input.charAt(input.length() - 1));
        int index = fresh ? tokens.size() : tokens.size() - 1;
        String prefix = fresh ? "" : tokens.get(index).text();
        // Moves the builder to the start of the word being completed, so a chosen suggestion
        // replaces the partial word.
        SuggestionsBuilder at = new SuggestionsBuilder(builder.getInput(), builder.getStart() + (fresh ? input.length() : tokens.get(index).start()));
        List<String> options = new ArrayList<>();
        // Index 0 completes the first word, which may be a sub-command name or the root's first
        // argument. Later words look for a sub-command named by the first token and shift the
        // argument position down by one. Example: "give Ste" gives index 1, sub-command give and
        // position 0.
        SubCommandSpec<?> spec = index > 0 ? command.subCommand(tokens.get(0).text()) : null;
        int position = index;
        if (spec != null) {
            position = index - 1;
        } else {
            spec = command.root();
        }
        if (index == 0) {
            for (SubCommandSpec<?> sub : command.subCommands()) {
                if (command.canUse(context.getSource(), sub)) {
                    options.add(sub.name());
                }
            }
        }
        // Positions beyond the spec's argument count, or a spec the source may not use, add no
        // argument suggestions.
        if (spec != null && position >= 0 && position < spec.arguments().size() && command.canUse(context.getSource(), spec)) {
            SubCommandSpec.Argument argument = spec.arguments().get(position);
            // A @Suggest method takes precedence over the type parser's suggestions.
            options.addAll(argument.suggestions() != null ? argument.suggestions().get() : manager.getTypeParserRegistry().suggestions(argument.type()));
        }
        for (String option : options) {
            // Matching is a case-insensitive prefix test, and null options are skipped.
            if (option != null && option.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
                at.suggest(option);
            }
        }
        return at.buildFuture();
    }

    /**
     * Splits on whitespace; a token in double quotes may hold spaces.
     */
    static List<Token> tokenize(String input) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < input.length()) {
            if (Character.isWhitespace(input.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            if (input.charAt(i) == '"') {
                int end = input.indexOf('"', i + 1);
                // An unclosed quote is read as an ordinary token that includes the quote
                // character. Example: "a b" c gives the token a b at offset 0 and the token c at
                // offset 6.
                if (end > 0) {
                    tokens.add(new Token(input.substring(i + 1, end), start));
                    i = end + 1;
                    continue;
                }
            }
            while (i < input.length() && !Character.isWhitespace(input.charAt(i))) {
                i++;
            }
            tokens.add(new Token(input.substring(start, i), start));
        }
        return tokens;
    }

    /**
     * start is the offset of the token's first character in the input, which is the opening quote
     * for a quoted token; bind and suggest use it to cut raw text.
     */
    record Token(String text, int start) {
    }
}
