/*
 * Routes every message through log, which filters by level, renders the text, writes the console
 * line through slf4j and sends one parsed chat component to each recipient. The config is pulled
 * from the supplier on every call, so a reloaded config applies from the next message on. info,
 * warn and debug write to the console only and pass no recipients.
 */
package dev.ua.theroer.magicutils.logger;

import dev.ua.theroer.magicutils.config.logger.LoggerConfig;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.utils.ColorUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * The logger every service holds: console lines through slf4j, chat lines as MiniMessage to
 * audiences. Thread-safe: it keeps no mutable state of its own.
 */
public class LoggerCore {
    private final org.slf4j.Logger console;
    private final Platform platform;
    private final Supplier<LoggerConfig> configSupplier;

    public LoggerCore(org.slf4j.Logger console, Platform platform, Supplier<LoggerConfig> configSupplier) {
        this.console = console;
        this.platform = platform;
        // A null supplier is replaced by one that returns null, so later code has to handle only a
        // null config, never a null supplier.
        this.configSupplier = configSupplier != null ? configSupplier : () -> null;
    }

    public void info(String message) {
        log(LogLevel.INFO, message, true, LogTarget.CONSOLE, null);
    }

    public void warn(String message) {
        log(LogLevel.WARN, message, true, LogTarget.CONSOLE, null);
    }

    public void debug(String message) {
        log(LogLevel.DEBUG, message, true, LogTarget.CONSOLE, null);
    }

    /**
     * May be null when no logger config is loaded.
     */
    public LoggerConfig getConfig() {
        return configSupplier.get();
    }

    /**
     * Online players of the platform, for broadcasts.
     */
    public Collection<? extends Audience> onlineAudiences() {
        // Without a platform a broadcast reaches nobody.
        return platform != null ? platform.onlinePlayers() : List.of();
    }

    /**
     * The one dispatch point: drops TRACE and DEBUG unless the config enables debug, renders a
     * Throwable as its stack trace, writes the console line as given and sends the chat line parsed
     * as MiniMessage to each recipient.
     */
    public void log(LogLevel level, Object message, boolean prefix, LogTarget target, Collection<? extends Audience> recipients) {
        // The check runs before render, so suppressed debug messages cost no stack-trace
        // formatting.
        if ((level == LogLevel.TRACE || level == LogLevel.DEBUG) && !isDebugEnabled()) {
            return;
        }
        String text = render(message);
        // CHAT skips the console; CONSOLE and BOTH both write to it.
        if (target != LogTarget.CHAT) {
            writeConsole(level, text);
        }
        // The chat part needs a target other than CONSOLE and a non-null recipient collection; a
        // null collection drops it silently.
        if (target != LogTarget.CONSOLE && recipients != null) {
            // A stack trace can contain text such as "<init>" that MiniMessage would read as a
            // tag, so it is escaped; other messages are used as markup.
            String markup = message instanceof Throwable ? MiniMessage.miniMessage().escapeTags(text) : text;
            String line = chatLine(level, markup, prefix);
            // Parsed once and then shared by every recipient; null entries in the collection are
            // skipped.
            Component component = MessageParser.parseSmart(line);
            for (Audience audience : recipients) {
                if (audience != null) {
                    audience.send(component);
                }
            }
        }
    }

    private boolean isDebugEnabled() {
        LoggerConfig config = getConfig();
        // Debug output passes if either the config or the slf4j logger enables it.
        return (config != null && config.isDebug()) || console.isDebugEnabled();
    }

    private String chatLine(LogLevel level, String text, boolean prefix) {
        LoggerConfig config = getConfig();
        String[] colors = config != null ? config.resolveColors(level, false) : new String[0];
        // Two or more colours wrap the text in a gradient, one colour in a color tag, and none
        // leave it plain; the colours [#fff] give <color:#fff>text</color>.
        String body = colors.length > 1 ? ColorUtils.createGradientTag(colors) + text + "</gradient>"
                : colors.length == 1 ? "<color:" + colors[0] + ">" + text + "</color>" : text;
        String chatPrefix = config != null ? config.getChatPrefix() : null;
        // The prefix is added only when the caller asked for one and the config has a non-blank
        // chat prefix, joined to the body by a space.
        if (prefix && chatPrefix != null && !chatPrefix.isBlank()) {
            return chatPrefix + " " + body;
        }
        return body;
    }

    private void writeConsole(LogLevel level, String plain) {
        switch (level) {
            case TRACE -> console.trace(plain);
            case DEBUG -> console.debug(plain);
            case WARN -> console.warn(plain);
            case ERROR -> console.error(plain);
            // SUCCESS, like INFO, goes to info because slf4j has no success level.
            default -> console.info(plain);
        }
    }

    private static String render(Object message) {
        if (message instanceof Throwable error) {
            StringWriter out = new StringWriter();
            // printStackTrace writes the message, the frames and the cause chain.
            error.printStackTrace(new PrintWriter(out));
            return out.toString();
        }
        // String.valueOf turns a null message into the text "null".
        return String.valueOf(message);
    }
}
