package dev.ua.theroer.magicutils.lang;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Translation templates per language. A key missing in the wanted language is looked up in the
 * default language, then in the fallback language.
 */
public final class LanguageManager {
    /**
     * Keys are normalized codes. The inner tables are ConcurrentHashMaps, so a merge and a lookup
     * may run on different threads.
     */
    private final Map<String, Map<String, String>> languages = new ConcurrentHashMap<>();
    private volatile String defaultLanguage;
    private volatile String fallbackLanguage = "en";

    public LanguageManager(String defaultLanguage) {
        // A null or blank code stores null, and the default step of a lookup is then skipped.
        this.defaultLanguage = normalize(defaultLanguage);
    }

    public void setFallbackLanguage(String languageCode) {
        this.fallbackLanguage = normalize(languageCode);
    }

    /**
     * Merges the namespace's bundled tables for the default and fallback languages. Registering
     * the same namespace again changes nothing.
     */
    public void registerBundledTranslations(String namespace) {
        // Languages are read at call time. Changing the fallback later loads nothing for
        // namespaces already registered.
        for (String language : new String[]{defaultLanguage, fallbackLanguage}) {
            Map<String, String> table = BundledTranslations.getNamespacedTranslations(namespace, language);
            if (!table.isEmpty()) {
                // A key already present, from this or another namespace, is overwritten by the
                // newer template.
                languages.computeIfAbsent(language, ignored -> new ConcurrentHashMap<>()).putAll(table);
            }
        }
    }

    public String defaultLanguage() {
        return defaultLanguage;
    }

    /**
     * The template, or null when no language holds the key.
     */
    public String get(String languageCode, String key) {
        // The requested language is tried first, then the default, then the fallback. A null or
        // blank request normalizes to null and is skipped.
        for (String language : new String[]{normalize(languageCode), defaultLanguage, fallbackLanguage}) {
            Map<String, String> table = language != null ? languages.get(language) : null;
            String value = table != null ? table.get(key) : null;
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * "en_us", "en-US" and "en" all become "en".
     */
    public static String normalize(String languageCode) {
        if (languageCode == null || languageCode.isBlank()) {
            return null;
        }
        String code = languageCode.trim().toLowerCase(Locale.ROOT);
        // An underscore is searched for before a hyphen. A separator at index 0 keeps the whole
        // code, so "_x" stays "_x".
        int cut = code.indexOf('_') >= 0 ? code.indexOf('_') : code.indexOf('-');
        return cut > 0 ? code.substring(0, cut) : code;
    }
}
