package dev.ua.theroer.magicutils.lang;

import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.utils.MsgFmt;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Static access to the installed {@link LanguageManager}. Lookups give the raw template, or the
 * key itself when it is unknown or no manager is installed.
 */
public final class Messages {
    /**
     * Volatile, so a manager installed on one thread is seen by readers on others.
     */
    private static volatile LanguageManager manager;

    private Messages() {
    }

    public static void setManager(LanguageManager languageManager) {
        manager = languageManager;
    }

    public static String getRaw(String key) {
        // Read once, so the manager cannot change between the null check and the lookup.
        LanguageManager current = manager;
        if (current == null) {
            return key;
        }
        String value = current.get(current.defaultLanguage(), key);
        return value != null ? value : key;
    }

    /**
     * In the default language; the sender is not asked for one.
     */
    public static String getRaw(Object sender, String key) {
        return getRaw(key);
    }

    /**
     * Sends the key's template with the named placeholder values' markup escaped.
     */
    public static void send(Audience audience, String key, Object... placeholders) {
        // Only the placeholder values go through escapeTags. The template's own markup still
        // renders.
        audience.send(MessageParser.parseSmart(MsgFmt.apply(getRaw(key), MiniMessage.miniMessage()::escapeTags, placeholders)));
    }
}
