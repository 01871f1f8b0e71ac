/*
 * Loads a YAML resource from the class path and flattens its nested maps into one table of dotted
 * keys and string values. getNamespacedTranslations builds the path, load opens and parses the
 * file, and flatten walks the parsed tree recursively. A resource that is missing, unreadable or
 * not a map at its top level yields an empty immutable map.
 */
package dev.ua.theroer.magicutils.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Translation tables shipped on the class path as {@code lang/<namespace>/<language>.yml}. Nested
 * keys are joined with dots.
 */
public final class BundledTranslations {
    private BundledTranslations() {
    }

    /**
     * The table of that namespace and language; empty, never null, when none is shipped.
     */
    public static Map<String, String> getNamespacedTranslations(String namespace, String languageCode) {
        return load(namespace + "/" + languageCode);
    }

    private static Map<String, String> load(String path) {
        Map<String, String> table = new LinkedHashMap<>();
        // The path is resolved by the class loader, so it has no leading slash; namespace "core"
        // and language "en" give lang/core/en.yml.
        try (InputStream in = BundledTranslations.class.getClassLoader().getResourceAsStream("lang/" + path + ".yml")) {
            if (in == null) {
                return Map.of();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Object loaded = new Yaml().load(reader);
                // A top level that is a list or a scalar adds nothing, so the result is empty.
                if (loaded instanceof Map<?, ?> map) {
                    flatten("", map, table);
                }
            }
        } catch (IOException | RuntimeException error) {
            // Read and parse errors are swallowed, so a broken file looks the same as an absent
            // one.
            return Map.of();
        }
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // file's key order is not kept.
        return Map.copyOf(table);
    }

    private static void flatten(String prefix, Map<?, ?> map, Map<String, String> out) {
        map.forEach((key, value) -> {
            String path = prefix + key;
            if (value instanceof Map<?, ?> nested) {
                // Example: {a: {b: x}} is flattened to the single entry a.b = x.
                flatten(path + ".", nested, out);
            } else if (value != null) {
                // Null leaves are skipped; other scalars and lists become their String.valueOf
                // text, so 5 becomes "5".
                out.put(path, String.valueOf(value));
            }
        });
    }
}
