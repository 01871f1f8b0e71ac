package dev.ua.theroer.magicutils.utils;

/**
 * MiniMessage colour helpers.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * The bracketed gradient tag over the given colours, e.g. {@code <gradient:#ff0000:blue>}.
     */
    public static String createGradientTag(String... colors) {
        return "<gradient:" + String.join(":", colors) + ">";
    }

    /**
     * Scales each channel of a {@code #RRGGBB} colour by the factor, clamped to 0-255.
     */
    public static String adjustBrightness(String hexColor, float factor) {
        // Only the first character is dropped, and it is not checked. Non-hex text throws
        // NumberFormatException.
        int rgb = Integer.parseInt(hexColor.substring(1), 16);
        int r = scale((rgb >> 16) & 0xFF, factor);
        int g = scale((rgb >> 8) & 0xFF, factor);
        int b = scale(rgb & 0xFF, factor);
        // For example, #804020 with factor 2 gives #ff8040, since 128*2=256 clamps to 255.
        return String.format("#%02x%02x%02x", r, g, b);
    }

    private static int scale(int channel, float factor) {
        return Math.max(0, Math.min(255, Math.round(channel * factor)));
    }
}
