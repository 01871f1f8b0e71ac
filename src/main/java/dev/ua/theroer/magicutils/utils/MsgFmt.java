package dev.ua.theroer.magicutils.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills named placeholders written as {@code {name}}. Values are given as name/value pairs or as
 * a map; a placeholder with no value stays as written, and a null value renders as "".
 */
public final class MsgFmt {
    /**
     * A name takes letters, digits, underscore, dot and hyphen. Braces around anything else are
     * left as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.-]+)}");

    private MsgFmt() {
    }

    public static String apply(String template, Object... pairs) {
        return apply(template, Function.identity(), pairs);
    }

    public static String apply(String template, Map<String, String> placeholders) {
        return apply(template, Function.identity(), placeholders);
    }

    /**
     * A trailing key without a value is ignored.
     */
    public static String apply(String template, Function<String, String> valueEscaper, Object... pairs) {
        Map<String, String> values = new HashMap<>();
        if (pairs != null) {
            // The i + 1 < length check stops before an unpaired last key.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                // Keys go through String.valueOf, so a null key becomes the name "null". A later
                // duplicate key overwrites an earlier one.
                values.put(String.valueOf(pairs[i]), pairs[i + 1] == null ? "" : String.valueOf(pairs[i + 1]));
            }
        }
        return apply(template, valueEscaper, values);
    }

    /**
     * The escaper runs on the inserted values only; the template's own markup stays.
     */
    public static String apply(String template, Function<String, String> valueEscaper, Map<String, String> placeholders) {
        if (template == null || placeholders == null || placeholders.isEmpty()) {
            return template;
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            // The replacement defaults to the whole match, braces included, so unknown names stay
            // as written.
            String replacement = matcher.group();
            if (placeholders.containsKey(name)) {
                String value = placeholders.get(name);
                replacement = value == null ? "" : valueEscaper != null ? valueEscaper.apply(value) : value;
            }
            // quoteReplacement keeps $ and \ in values literal. Inserted text is never scanned
            // again.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
