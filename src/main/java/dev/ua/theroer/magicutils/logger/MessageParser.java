package dev.ua.theroer.magicutils.logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Turns markup text into Adventure components.
 */
public final class MessageParser {
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private MessageParser() {
    }

    /**
     * MiniMessage markup, escapes included, gives the same component as MiniMessage itself; plain
     * text stays plain. Never throws: markup MiniMessage cannot read comes back as plain text.
     */
    public static Component parseSmart(String text) {
        // Null or empty input never reaches MiniMessage.
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        try {
            return MINI.deserialize(text);
        } catch (RuntimeException ex) {
            return Component.text(text);
        }
    }
}
