/*
 * Pulls Minecraft version numbers out of free-form text and compares them by their numeric parts.
 * parseLoose first looks for an "(mc: ...)" segment, then an explicit "a - b" range, then takes
 * the lowest and highest of all version-like substrings. aggregate widens one overall min–max
 * across many such strings. Comparison works on VersionToken values, whose integer parts ignore
 * any hyphen suffix and a trailing ".x".
 */
package dev.ua.leavepulse.verified.version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MinecraftVersionSupport {
    /**
     * Matches text such as "(MC: 1.20.4)" in any letter case, with optional spaces; group 1 is
     * everything up to the closing parenthesis.
     */
    private static final Pattern MC_PAREN_PATTERN = Pattern.compile("\\(\\s*mc\\s*:\\s*([^)]+)\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Two version forms joined by a hyphen with optional spaces. Each form has two or three
     * numeric parts, an optional ".x" and an optional pre/rc/snapshot/beta/alpha suffix. Because
     * the suffix must start with one of those words, the "-1.21" in "1.20-1.21" is read as the
     * second bound rather than as a suffix.
     */
    private static final Pattern RANGE_PATTERN = Pattern.compile(
            "(\\d+\\.\\d+(?:\\.\\d+)?(?:\\.[xX])?(?:-(?:pre|rc|snapshot|beta|alpha)[0-9A-Za-z.-]*)?)"
                    + "\\s*-\\s*"
                    + "(\\d+\\.\\d+(?:\\.\\d+)?(?:\\.[xX])?(?:-(?:pre|rc|snapshot|beta|alpha)[0-9A-Za-z.-]*)?)",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern VERSION_PATTERN = Pattern.compile(
            "\\d+\\.\\d+(?:\\.\\d+)?(?:\\.[xX])?(?:-(?:pre|rc|snapshot|beta|alpha)[0-9A-Za-z.-]*)?",
            Pattern.CASE_INSENSITIVE
    );

    private MinecraftVersionSupport() {
    }

    /**
     * Example: "git-Paper 1.20.4 (MC: 1.20.4)" parses only "1.20.4" from the parenthesised
     * segment. If that segment yields nothing, the whole string is parsed instead.
     */
    public static MinecraftVersionInfo parseLoose(String raw, String source) {
        if (raw == null) return MinecraftVersionInfo.empty();
        String normalized = normalizeCandidate(raw);
        if (normalized.isBlank()) return MinecraftVersionInfo.empty();

        Matcher mcParen = MC_PAREN_PATTERN.matcher(normalized);
        if (mcParen.find()) {
            MinecraftVersionInfo info = parseCandidate(mcParen.group(1), source);
            if (!info.isEmpty()) return info;
        }

        return parseCandidate(normalized, source);
    }

    /**
     * Each candidate contributes its own min and max, which can only widen the running bounds.
     * Example: {"1.8", "1.20.4", "1.12.2-1.13"} gives min 1.8 and max 1.20.4, so the result is
     * "1.8-1.20.4". Unparseable candidates are skipped, and if none parse the result is empty.
     */
    public static MinecraftVersionInfo aggregate(Collection<String> rawCandidates, String source) {
        if (rawCandidates == null || rawCandidates.isEmpty()) return MinecraftVersionInfo.empty();

        VersionToken min = null;
        VersionToken max = null;
        for (String candidate : rawCandidates) {
            MinecraftVersionInfo parsed = parseLoose(candidate, source);
            if (parsed.isEmpty()) continue;
            VersionToken parsedMin = parseToken(parsed.minVersion());
            VersionToken parsedMax = parseToken(parsed.maxVersion());
            if (parsedMin == null || parsedMax == null) continue;
            if (min == null || compare(parsedMin, min) < 0) {
                min = parsedMin;
            }
            if (max == null || compare(parsedMax, max) > 0) {
                max = parsedMax;
            }
        }

        if (min == null || max == null) return MinecraftVersionInfo.empty();
        if (Objects.equals(min.label(), max.label())) {
            return MinecraftVersionInfo.exact(min.label(), source);
        }
        return MinecraftVersionInfo.range(min.label(), max.label(), source);
    }

    /**
     * If either side does not parse, this falls back to plain string order, where null becomes
     * "null". Parsed versions compare numerically, so compare("1.9", "1.10") is negative even
     * though "1.9" sorts after "1.10" as text.
     */
    public static int compare(String left, String right) {
        VersionToken leftToken = parseToken(left);
        VersionToken rightToken = parseToken(right);
        if (leftToken == null || rightToken == null) {
            return String.valueOf(left).compareTo(String.valueOf(right));
        }
        return compare(leftToken, rightToken);
    }

    private static MinecraftVersionInfo parseCandidate(String raw, String source) {
        String normalized = normalizeCandidate(raw);
        if (normalized.isBlank()) return MinecraftVersionInfo.empty();

        // An explicit range takes precedence over scanning, so "1.16.5 - 1.20.4 (also 1.8)" yields
        // 1.16.5–1.20.4.
        Matcher rangeMatch = RANGE_PATTERN.matcher(normalized);
        if (rangeMatch.find()) {
            VersionToken min = parseToken(rangeMatch.group(1));
            VersionToken max = parseToken(rangeMatch.group(2));
            if (min != null && max != null) {
                return MinecraftVersionInfo.range(min.label(), max.label(), source);
            }
        }

        // Without a range, every version-like substring is collected, so "supports 1.19 and 1.17"
        // becomes "1.17-1.19".
        Matcher versionMatch = VERSION_PATTERN.matcher(normalized);
        List<VersionToken> versions = new ArrayList<>();
        while (versionMatch.find()) {
            VersionToken token = parseToken(versionMatch.group());
            if (token != null) {
                versions.add(token);
            }
        }
        if (versions.isEmpty()) return MinecraftVersionInfo.empty();

        VersionToken min = versions.get(0);
        VersionToken max = versions.get(0);
        for (VersionToken token : versions) {
            // The comparisons are strict, so among numerically equal tokens such as "1.20" and
            // "1.20.0" the first one seen keeps its label.
            if (compare(token, min) < 0) min = token;
            if (compare(token, max) > 0) max = token;
        }
        if (Objects.equals(min.label(), max.label())) {
            return MinecraftVersionInfo.exact(min.label(), source);
        }
        return MinecraftVersionInfo.range(min.label(), max.label(), source);
    }

    private static String normalizeCandidate(String raw) {
        // Trims the text and collapses each whitespace run to one space; null becomes "".
        return raw == null ? "" : raw.trim().replaceAll("\\s+", " ");
    }

    /**
     * Everything after the first hyphen is dropped before the dot-separated parts are read.
     * "1.21-pre1" therefore gets parts [1, 21] but keeps its full label, and compares equal to
     * "1.21". Any part that is not an integer, including one too large for int, rejects the whole
     * token.
     */
    private static VersionToken parseToken(String raw) {
        if (raw == null) {
            return null;
        }
        // Strips a trailing ".x" from the label, so "1.20.x" is labelled and parsed as "1.20".
        String cleaned = normalizeDisplay(raw);
        if (cleaned.isBlank()) {
            return null;
        }
        String numeric = cleaned.split("-", 2)[0];
        String[] parts = numeric.split("\\.");
        List<Integer> numbers = new ArrayList<>();
        for (String part : parts) {
            // Stops at an inner "x" part, so "1.x.5" parses as [1].
            if (part.equalsIgnoreCase("x")) break;
            try {
                numbers.add(Integer.parseInt(part));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        if (numbers.isEmpty()) {
            return null;
        }
        int[] resolved = new int[numbers.size()];
        for (int i = 0; i < numbers.size(); i++) {
            resolved[i] = numbers.get(i);
        }
        return new VersionToken(cleaned, resolved);
    }

    private static String normalizeDisplay(String raw) {
        return normalizeCandidate(raw).replaceAll("(?i)\\.x$", "");
    }

    /**
     * Missing trailing parts count as zero, so "1.20" and "1.20.0" compare equal.
     */
    private static int compare(VersionToken left, VersionToken right) {
        int maxLength = Math.max(left.parts().length, right.parts().length);
        for (int i = 0; i < maxLength; i++) {
            int leftPart = i < left.parts().length ? left.parts()[i] : 0;
            int rightPart = i < right.parts().length ? right.parts()[i] : 0;
            if (leftPart != rightPart) {
                return Integer.compare(leftPart, rightPart);
            }
        }
        return 0;
    }

    private record VersionToken(String label, int[] parts) {
    }
}
