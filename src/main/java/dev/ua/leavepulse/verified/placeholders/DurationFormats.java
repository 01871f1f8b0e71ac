package dev.ua.leavepulse.verified.placeholders;

import java.util.Locale;

/**
 * Pure formatter for the seconds-based placeholder suffixes shared between
 * `<prefix>project<suffix>`, `<prefix>server<suffix>` and
 * `<prefix>project_on<suffix>`.
 *
 * <p>Formatting uses a fixed en-US locale.
 * This class has no Bukkit or MiniMessage dependencies.</p>
 */
public final class DurationFormats {

    /**
     * Order matters only for registration; the empty suffix yields the bare key, so each base key
     * plus six variants, seven keys per playtime placeholder.
     */
    public static final String[] FORMAT_SUFFIXES = {
            "",            "_hms", "_hm",  "_short", "_full", "_hours", "_minutes"
    };

    private DurationFormats() {
    }

    /**
     * Formats the supplied {@code seconds} value using the suffix derived from
     * the placeholder key. Negative values are clamped to zero; a null or
     * unknown suffix renders the raw seconds.
     *
     * @param suffix one of the entries of {@link #FORMAT_SUFFIXES} (case-sensitive)
     * @param seconds the duration to format
     * @return formatted string
     */
    public static String format(String suffix, long seconds) {
        // Clamping here means every helper can assume a non-negative input, so modulo results are
        // never negative.
        long clamped = Math.max(0L, seconds);
        return switch (suffix == null ? "" : suffix) {
            case "" -> Long.toString(clamped);
            case "_hms" -> formatHms(clamped);
            case "_hm" -> formatHm(clamped);
            case "_short" -> formatShort(clamped);
            case "_full" -> formatFull(clamped);
            // Integer division truncates: 7199 seconds gives "1" hour and 119 minutes.
            case "_hours" -> Long.toString(clamped / 3600L);
            case "_minutes" -> Long.toString(clamped / 60L);
            default -> Long.toString(clamped);
        };
    }

    private static String formatHms(long seconds) {
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        // Hours are not wrapped at 24, so 90061 seconds renders "25:01:01"; %02d only pads, it
        // never truncates wider values.
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
    }

    private static String formatHm(long seconds) {
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        return String.format(Locale.US, "%02d:%02d", hours, minutes);
    }

    private static String formatShort(long seconds) {
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        // Seconds are dropped, so anything under one minute, such as 59, renders "0m".
        if (hours <= 0L && minutes <= 0L) {
            return "0m";
        }
        if (hours <= 0L) {
            return minutes + "m";
        }
        if (minutes <= 0L) {
            return hours + "h";
        }
        // 3720 seconds gives "1h 2m"; 3600 gives "1h".
        return hours + "h " + minutes + "m";
    }

    private static String formatFull(long seconds) {
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        StringBuilder out = new StringBuilder();
        if (hours > 0L) {
            out.append(hours).append("h");
        }
        if (minutes > 0L) {
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(minutes).append("m");
        }
        // The out.isEmpty() check guarantees a non-empty result: zero renders "0s", while 3601
        // renders "1h 1s".
        if (secs > 0L || out.isEmpty()) {
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(secs).append("s");
        }
        return out.toString();
    }
}
