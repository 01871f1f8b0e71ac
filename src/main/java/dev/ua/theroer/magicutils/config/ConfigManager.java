/*
 * Maps annotated config classes to YAML files in one directory and back. register builds an
 * instance with its no-argument constructor and copies file values onto it through apply and
 * convert. It rewrites the file when keys are missing or the file is absent. reloadAsync builds a
 * fresh instance the same way, compares old and new through toMap and diff, stores the fresh one
 * and calls the subscribed listeners. write renders the fields through emit, comment and scalar,
 * then puts the text in place through a temporary sibling file. Instances and listeners live in
 * concurrent maps keyed by class.
 */
package dev.ua.theroer.magicutils.config;

import dev.ua.theroer.magicutils.config.annotations.Comment;
import dev.ua.theroer.magicutils.config.annotations.ConfigFile;
import dev.ua.theroer.magicutils.config.annotations.ConfigSection;
import dev.ua.theroer.magicutils.config.annotations.ConfigValue;
import dev.ua.theroer.magicutils.config.annotations.MinValue;
import dev.ua.theroer.magicutils.platform.ListenerSubscription;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.yaml.snakeyaml.Yaml;

/**
 * Annotated config classes kept as commented YAML files in one directory. Only fields marked
 * {@link ConfigValue} or {@link ConfigSection} are stored; keys are relative to their section.
 */
public final class ConfigManager {
    private static final String EXTENSION = "yml";

    private final Path directory;
    private final org.slf4j.Logger log;
    /**
     * One instance per class. reloadAsync replaces the entry, so code still holding the old
     * instance keeps its old values.
     */
    private final Map<Class<?>, Object> configs = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists let a listener be added or removed while a reload is looping over them.
     */
    private final Map<Class<?>, List<BiConsumer<Object, Set<String>>>> listeners = new ConcurrentHashMap<>();

    public ConfigManager(Path directory, org.slf4j.Logger log) {
        this.directory = directory;
        this.log = log;
    }

    /**
     * The registered instance, or null when the class was not registered.
     */
    public <T> T getConfig(Class<T> type) {
        // Casting null returns null, so an unregistered class yields null rather than an
        // exception.
        return type.cast(configs.get(type));
    }

    /**
     * Loads the class's file, writing it with every default first when it is missing and writing
     * back keys it lacks. A file that cannot be read is left as it is and the defaults are used.
     */
    public <T> T register(Class<T> type) {
        // Field initializers of the new instance act as defaults, because apply only overwrites
        // keys found in the file.
        T config = newInstance(type);
        Path file = fileOf(type);
        if (Files.exists(file)) {
            try {
                List<String> missing = new ArrayList<>();
                // missing collects dotted paths such as "section.key". Any entry triggers a
                // rewrite with the loaded values plus defaults. The rewrite holds only the mapped
                // fields, so keys the class does not declare are not carried over.
                apply(config, readFile(file), "", missing);
                if (!missing.isEmpty()) {
                    write(type, config);
                }
            } catch (RuntimeException | IOException error) {
                log.warn("Could not read " + file + ", using defaults: " + error.getMessage());
                // A fresh instance drops whatever apply set before the failure. A RuntimeException
                // from the rewrite on the line above also lands here.
                config = newInstance(type);
            }
        } else {
            // Creates the directory and file with every default. A write failure surfaces from
            // register as IllegalStateException.
            write(type, config);
        }
        configs.put(type, config);
        return config;
    }

    /**
     * Called in subscription order with the new instance and the keys of the sections that
     * changed (nested ones dotted, root values by their key) after each reload.
     */
    @SuppressWarnings("unchecked")
    public <T> ListenerSubscription subscribeChanges(Class<T> type, BiConsumer<T, Set<String>> listener) {
        // The unchecked cast holds because reloadAsync only passes instances created for this same
        // type.
        BiConsumer<Object, Set<String>> entry = (config, sections) -> listener.accept((T) config, sections);
        List<BiConsumer<Object, Set<String>>> list = listeners.computeIfAbsent(type, ignored -> new CopyOnWriteArrayList<>());
        list.add(entry);
        // The closure removes this exact wrapper, so a listener subscribed twice needs both
        // subscriptions closed.
        return () -> list.remove(entry);
    }

    /**
     * Re-reads the file into a new instance off the calling thread, swaps it in and notifies the
     * listeners. Fails, keeping the old instance, when the file cannot be read.
     */
    public <T> CompletableFuture<Void> reloadAsync(Class<T> type) {
        // Runs on the default async executor. Any exception thrown inside becomes the future's
        // failure, and the stored instance stays unchanged.
        return CompletableFuture.runAsync(() -> {
            Object old = configs.get(type);
            T fresh = newInstance(type);
            try {
                // Missing keys are collected and thrown away here, so a reload never rewrites the
                // file. A bad value's IllegalStateException also fails the future before the swap.
                apply(fresh, readFile(fileOf(type)), "", new ArrayList<>());
            } catch (IOException error) {
                throw new IllegalStateException("Could not read " + fileOf(type) + ": " + error.getMessage(), error);
            }
            Set<String> changed = new LinkedHashSet<>();
            // With no earlier instance, changed stays empty but the listeners are still called.
            if (old != null) {
                diff(toMap(old), toMap(fresh), "", changed);
            }
            // The swap comes before notification, so getConfig called inside a listener already
            // returns the fresh instance.
            configs.put(type, fresh);
            for (BiConsumer<Object, Set<String>> listener : listeners.getOrDefault(type, List.of())) {
                try {
                    // A listener that throws is logged and the remaining listeners still run.
                    listener.accept(fresh, changed);
                } catch (RuntimeException error) {
                    log.warn("Config listener failed for " + type.getSimpleName() + ": " + error);
                }
            }
        });
    }

    /**
     * Writes the instance's current values with their comments. Listeners are not told.
     */
    public <T> void save(T config) {
        // Uses the runtime class, so the file name comes from the instance's actual class.
        write(config.getClass(), config);
    }

    private Path fileOf(Class<?> type) {
        ConfigFile file = type.getAnnotation(ConfigFile.class);
        // Without ConfigFile, a class is stored under its lower-cased simple name plus ".yml". The
        // "{ext}" placeholder is also replaced in annotated names.
        String name = file != null ? file.value() : type.getSimpleName().toLowerCase() + ".{ext}";
        return directory.resolve(name.replace("{ext}", EXTENSION));
    }

    private static Map<String, Object> readFile(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            // An empty document loads as null and counts as no keys, so every field becomes
            // missing and keeps its default.
            if (loaded == null) {
                return Map.of();
            }
            if (!(loaded instanceof Map<?, ?> map)) {
                throw new IOException("the file does not hold a mapping");
            }
            // Keys are assumed to be strings. Non-string keys pass this cast but never match a
            // field key.
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) map;
            return result;
        }
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            // Allows private no-argument constructors. A class without one fails with
            // IllegalStateException.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot create " + type.getName(), error);
        }
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            // Only fields the class itself declares. Inherited fields are neither read nor
            // written.
            if (!Modifier.isStatic(field.getModifiers())
                    && (field.isAnnotationPresent(ConfigValue.class) || field.isAnnotationPresent(ConfigSection.class))) {
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    private static String key(Field field) {
        ConfigValue value = field.getAnnotation(ConfigValue.class);
        // Every field passed here comes from fields(), which guarantees one of the two
        // annotations, so the section annotation is present when the value one is not.
        return value != null ? value.value() : field.getAnnotation(ConfigSection.class).value();
    }

    /**
     * Copies the values found in the map onto the object, noting the keys the map lacks.
     */
    private void apply(Object target, Map<String, Object> values, String path, List<String> missing) {
        for (Field field : fields(target.getClass())) {
            String key = key(field);
            if (!values.containsKey(key)) {
                missing.add(path + key);
                if (field.isAnnotationPresent(ConfigSection.class)) {
                    // Recursing with an empty map records each child of the absent section under
                    // its dotted path, so the rewrite writes them all.
                    apply(get(field, target), Map.of(), path + key + ".", missing);
                }
                continue;
            }
            Object raw = values.get(key);
            try {
                if (field.isAnnotationPresent(ConfigSection.class)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> section = raw instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
                    apply(get(field, target), section, path + key + ".", missing);
                } else {
                    // A key with no value arrives as null. It becomes "" for strings and false for
                    // booleans, and makes number fail.
                    field.set(target, convert(field, raw, path + key));
                }
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    private Object convert(Field field, Object raw, String path) {
        Class<?> type = field.getType();
        if (type == String.class) {
            return raw == null ? "" : String.valueOf(raw);
        }
        if (type == boolean.class || type == Boolean.class) {
            // Only "true" in any case gives true, so text such as "yes" reads as false.
            return raw instanceof Boolean flag ? flag : Boolean.parseBoolean(String.valueOf(raw).trim());
        }
        if (type == int.class || type == Integer.class) {
            // Read as a long and raised to its MinValue, then narrowed to int.
            return (int) clamp(field, number(raw, path), path);
        }
        if (type == long.class || type == Long.class) {
            return clamp(field, number(raw, path), path);
        }
        if (type == double.class || type == Double.class) {
            // Doubles are not clamped. Text that is not a number throws NumberFormatException,
            // which register treats as an unreadable file.
            return raw instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(raw).trim());
        }
        if (Map.class.isAssignableFrom(type)) {
            // Every map field is filled with String keys and Long values. An entry that is not a
            // whole number fails with the path "key.entry".
            Map<String, Long> result = new LinkedHashMap<>();
            if (raw instanceof Map<?, ?> map) {
                map.forEach((k, v) -> result.put(String.valueOf(k), number(v, path + "." + k)));
            }
            return result;
        }
        throw new IllegalStateException("Unsupported config type " + type.getName() + " at " + path);
    }

    private static long number(Object raw, String path) {
        if (raw instanceof Number n) {
            // Decimals are truncated toward zero, so 2.9 becomes 2.
            return n.longValue();
        }
        try {
            return Long.parseLong(String.valueOf(raw).trim());
        } catch (NumberFormatException error) {
            throw new IllegalStateException("Value at " + path + " is not a whole number: " + raw);
        }
    }

    private long clamp(Field field, long value, String path) {
        MinValue min = field.getAnnotation(MinValue.class);
        // Only a lower bound. For example, 0 with minimum 1 logs a warning and stores 1, while the
        // file keeps 0 until it is next written.
        if (min != null && value < min.value()) {
            log.warn("Config value " + path + " = " + value + " is below its minimum " + min.value() + "; using " + min.value());
            return min.value();
        }
        return value;
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    private static Map<String, Object> toMap(Object config) {
        // SectionMap lets diff tell nested sections apart from map-valued fields, which stay plain
        // maps here.
        Map<String, Object> result = new SectionMap();
        for (Field field : fields(config.getClass())) {
            Object value = get(field, config);
            result.put(key(field), field.isAnnotationPresent(ConfigSection.class) ? toMap(value) : value);
        }
        return result;
    }

    /**
     * Adds each differing root key or section; a section whose nested section differs is added
     * together with the nested one's dotted path.
     */
    private static void diff(Map<String, Object> before, Map<String, Object> after, String path, Set<String> changed) {
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            Object old = before.get(entry.getKey());
            // Compares with equals, so one changed leaf inside a section makes the whole section
            // differ.
            if (Objects.equals(old, entry.getValue())) {
                continue;
            }
            // A changed root value "a" adds "a". If section "s" differs only in a leaf, "s" alone
            // is added. If its nested section "t" differs, both "s" and "s.t" are added. Levels
            // deeper than that are not named.
            changed.add(path + entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> && old instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> oldSection = (Map<String, Object>) old;
                @SuppressWarnings("unchecked")
                Map<String, Object> newSection = (Map<String, Object>) entry.getValue();
                for (Map.Entry<String, Object> child : newSection.entrySet()) {
                    // Map-valued fields inside the section are plain maps and get no dotted entry.
                    // Only SectionMap children do.
                    if (child.getValue() instanceof SectionMap
                            && !Objects.equals(oldSection.get(child.getKey()), child.getValue())) {
                        changed.add(path + entry.getKey() + "." + child.getKey());
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the manager, so concurrent saves and registrations never write temporary
     * files at the same time.
     */
    private synchronized void write(Class<?> type, Object config) {
        StringBuilder out = new StringBuilder();
        Comment header = type.getAnnotation(Comment.class);
        if (header != null) {
            comment(out, header.value(), "");
            out.append('\n');
        }
        emit(out, config, "");
        Path file = fileOf(type);
        try {
            Files.createDirectories(file.getParent());
            // Writing a sibling ".tmp" file and moving it over the target keeps readers from
            // seeing a half-written file.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, out, StandardCharsets.UTF_8);
            Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            throw new IllegalStateException("Could not write " + file + ": " + error.getMessage(), error);
        }
    }

    private static void emit(StringBuilder out, Object config, String indent) {
        for (Field field : fields(config.getClass())) {
            Comment comment = field.getAnnotation(Comment.class);
            if (comment != null) {
                comment(out, comment.value(), indent);
            }
            Object value = get(field, config);
            out.append(indent).append(key(field)).append(':');
            if (field.isAnnotationPresent(ConfigSection.class)) {
                // A section whose class has no stored fields is written as an empty inline
                // mapping.
                if (fields(value.getClass()).isEmpty()) {
                    out.append(" {}\n");
                } else {
                    out.append('\n');
                    emit(out, value, indent + "  ");
                }
            } else if (value instanceof Map<?, ?> map) {
                if (map.isEmpty()) {
                    out.append(" {}\n");
                } else {
                    out.append('\n');
                    // Keys are quoted through scalar while values are written with toString, which
                    // for the Long values convert produces is a bare number.
                    map.forEach((k, v) -> out.append(indent).append("  ").append(scalar(String.valueOf(k))).append(": ").append(v).append('\n'));
                }
            } else {
                // Strings are always double-quoted and escaped. Numbers and booleans are written
                // bare.
                out.append(' ').append(value instanceof String text ? scalar(text) : String.valueOf(value)).append('\n');
            }
        }
    }

    private static void comment(StringBuilder out, String text, String indent) {
        // Each line of a multi-line comment gets its own "# " prefix at the current indent.
        for (String line : text.split("\n")) {
            out.append(indent).append("# ").append(line).append('\n');
        }
    }

    private static String scalar(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        // Escapes the quote, backslash, newline, tab and carriage return, which would otherwise
        // end or break a double-quoted YAML scalar.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"' -> quoted.append("\\\"");
                case '\\' -> quoted.append("\\\\");
                case '\n' -> quoted.append("\\n");
                case '\t' -> quoted.append("\\t");
                case '\r' -> quoted.append("\\r");
                default -> quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    /**
     * Marks the maps that stand for nested sections, as opposed to map values.
     */
    private static final class SectionMap extends LinkedHashMap<String, Object> {
    }
}
