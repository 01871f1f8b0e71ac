/*
 * Holds one Minecraft version or version span as a display label, lower and upper bounds and a
 * source tag. The factories trim their input and turn blank input into the all-blank empty value,
 * and appendExtras copies the non-blank fields into a caller's map.
 */
package dev.ua.leavepulse.verified.version;

import java.util.Map;

public record MinecraftVersionInfo(String displayVersion, String minVersion, String maxVersion, String source) {

    public static MinecraftVersionInfo empty() {
        return new MinecraftVersionInfo("", "", "", "");
    }

    /**
     * A null or blank version gives empty(), and a null source is stored as "", so the three
     * version fields of a built value are either all set or all blank.
     */
    public static MinecraftVersionInfo exact(String version, String source) {
        String safe = version != null ? version.trim() : "";
        if (safe.isBlank()) return empty();
        return new MinecraftVersionInfo(safe, safe, safe, source != null ? source : "");
    }

    /**
     * Worked example: range(" 1.16 ", "1.20.4", "x") gives display "1.16-1.20.4". Equal bounds go
     * through exact(), so a label such as "1.20-1.20" is never built.
     */
    public static MinecraftVersionInfo range(String minVersion, String maxVersion, String source) {
        String safeMin = minVersion != null ? minVersion.trim() : "";
        String safeMax = maxVersion != null ? maxVersion.trim() : "";
        if (safeMin.isBlank() || safeMax.isBlank()) return empty();
        if (safeMin.equals(safeMax)) {
            return exact(safeMin, source);
        }
        return new MinecraftVersionInfo(
                safeMin + "-" + safeMax,
                safeMin,
                safeMax,
                source != null ? source : ""
        );
    }

    /**
     * Emptiness depends only on the display label, which the factories leave blank exactly when
     * the bounds are blank.
     */
    public boolean isEmpty() {
        return displayVersion == null || displayVersion.isBlank();
    }

    /**
     * Does nothing for a null map or an empty value. Each field is written under a fixed key with
     * put, so an existing entry under that key is overwritten, and blank fields are left out.
     */
    public void appendExtras(Map<String, Object> extras) {
        if (extras == null || isEmpty()) return;
        extras.put("minecraft_version_display", displayVersion);
        if (minVersion != null && !minVersion.isBlank()) {
            extras.put("minecraft_version_min", minVersion);
        }
        if (maxVersion != null && !maxVersion.isBlank()) {
            extras.put("minecraft_version_max", maxVersion);
        }
        if (source != null && !source.isBlank()) {
            extras.put("minecraft_version_source", source);
        }
    }
}
