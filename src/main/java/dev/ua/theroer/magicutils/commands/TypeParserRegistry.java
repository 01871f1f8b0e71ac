package dev.ua.theroer.magicutils.commands;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Turns typed tokens into argument values. Strings pass through, enums match their constant names
 * in any case, and other types need a registered parser.
 *
 * @param <S> the platform's sender type
 */
public final class TypeParserRegistry<S> {
    /**
     * A concurrent map, so registration and lookup may happen on different threads.
     */
    private final Map<Class<?>, Parser<?>> parsers = new ConcurrentHashMap<>();

    /**
     * Registering a type again replaces its parser.
     */
    public <T> void register(Class<T> type, Function<String, T> parser, Supplier<List<String>> suggestions) {
        parsers.put(type, new Parser<>(parser, suggestions));
    }

    /**
     * The value, or IllegalArgumentException when the token does not fit the type.
     */
    public Object parse(Class<?> type, String input) {
        if (type == String.class) {
            // Any token, even an empty one, is a valid String.
            return input;
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                // Matching ignores case, so the lower-case suggestions parse back to their
                // constants.
                if (((Enum<?>) constant).name().equalsIgnoreCase(input)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException(input);
        }
        Parser<?> parser = parsers.get(type);
        if (parser == null) {
            throw new IllegalArgumentException("No parser for " + type.getSimpleName());
        }
        // A registered parser's own exceptions pass through as it throws them.
        return parser.parse().apply(input);
    }

    /**
     * Completions of a type: enum constants in lower case, or the registered parser's.
     */
    public List<String> suggestions(Class<?> type) {
        if (type.isEnum()) {
            return Arrays.stream(type.getEnumConstants()).map(c -> ((Enum<?>) c).name().toLowerCase(Locale.ROOT)).toList();
        }
        Parser<?> parser = parsers.get(type);
        // A type with no parser or no suggestion supplier, String included, gets no completions.
        return parser != null && parser.suggestions() != null ? parser.suggestions().get() : List.of();
    }

    private record Parser<T>(Function<String, T> parse, Supplier<List<String>> suggestions) {
    }
}
