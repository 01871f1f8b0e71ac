package dev.ua.theroer.magicutils.placeholders;

import dev.ua.theroer.magicutils.platform.Audience;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Placeholders other mods can show, named {@code <namespace>_<key>}, optionally followed by
 * {@code :<argument>}.
 */
public final class MagicPlaceholders {
    /**
     * Namespaces gate resolution: resolvers under an unregistered namespace return null.
     */
    private static final Set<String> NAMESPACES = ConcurrentHashMap.newKeySet();
    private static final Map<String, PlaceholderResolver> RESOLVERS = new ConcurrentHashMap<>();

    private MagicPlaceholders() {
    }

    @FunctionalInterface
    public interface PlaceholderResolver {
        /**
         * @param audience the viewer, or null
         * @param argument the text after the key, or null
         */
        String resolve(Audience audience, String argument);
    }

    /**
     * Placeholders of a namespace resolve only once the namespace is registered.
     */
    public static void registerNamespace(String namespace, String displayName, String version) {
        // The display name and version are not kept.
        NAMESPACES.add(namespace);
    }

    public static void register(String namespace, String key, PlaceholderResolver resolver) {
        // The stored name is namespace + "_" + key, and put replaces any resolver already under
        // it.
        RESOLVERS.put(namespace + "_" + key, resolver);
    }

    public static void unregister(String namespace, String key) {
        RESOLVERS.remove(namespace + "_" + key);
    }

    /**
     * The value of a placeholder such as {@code leavepulse_project_on_hms:lobby,Steve} for the
     * viewer; null when no such placeholder is registered, "" when it has no value.
     */
    public static String resolve(String placeholder, Audience viewer) {
        if (placeholder == null) {
            return null;
        }
        int colon = placeholder.indexOf(':');
        // Only the first colon splits. Example: "a_b:x:y" gives name "a_b" and argument "x:y".
        String name = colon >= 0 ? placeholder.substring(0, colon) : placeholder;
        PlaceholderResolver resolver = RESOLVERS.get(name);
        // The namespace checked is the text before the name's first underscore.
        int underscore = name.indexOf('_');
        if (resolver == null || underscore < 0 || !NAMESPACES.contains(name.substring(0, underscore))) {
            return null;
        }
        // A trailing colon passes "" as the argument, not null.
        String value = resolver.resolve(viewer, colon >= 0 ? placeholder.substring(colon + 1) : null);
        // A null result becomes "", so callers can tell an empty value from an unknown
        // placeholder.
        return value != null ? value : "";
    }
}
