/*
 * Name decoration modes paired with the lowercase strings Jackson writes and reads.
 */
package dev.ua.leavepulse.verified.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum NameDecorationMode {
    NONE("none"),
    FLOODGATE_PREFIX("floodgate_prefix"),
    UNKNOWN("unknown");

    private final String value;

    NameDecorationMode(String value) { this.value = value; }

    @JsonValue
    public String value() { return value; }

    @JsonCreator
    public static NameDecorationMode fromValue(String value) {
        // Each constant's string is matched exactly; null or anything else, for instance "NONE",
        // becomes UNKNOWN rather than an exception.
        if (value == null) return UNKNOWN;
        for (NameDecorationMode v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
