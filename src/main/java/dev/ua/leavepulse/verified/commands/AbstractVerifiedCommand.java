/*
 * Base for the plugin's commands that turns message keys into per-sender text through
 * VerifiedMessages and formats output as MiniMessage-style tag strings. The colour style comes
 * from the logger's help settings or from the defaults. Callers collect lines in a
 * MessageBlockBuilder, which renders each line with the style and a bracketed label prefix. The
 * rendered lines are sent either through the logger's chat target or straight to the sender's
 * audience. Sending is moved onto the main thread when a command answers from another thread.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.commands.MagicSender;
import dev.ua.theroer.magicutils.config.logger.HelpSettings;
import dev.ua.theroer.magicutils.config.logger.LoggerConfig;
import dev.ua.theroer.magicutils.logger.LogBuilderCore;
import dev.ua.theroer.magicutils.logger.LogLevel;
import dev.ua.theroer.magicutils.logger.LogTarget;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.Tasks;
import dev.ua.theroer.magicutils.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractVerifiedCommand extends MagicCommand {
    /**
     * Used when the logger, its config or its help settings are missing. It also supplies the
     * fallback for each configured colour that is null or blank.
     */
    protected static final HelpStyle DEFAULT_STYLE = new HelpStyle(
            "light_purple",
            "gray",
            "white",
            "light_purple",
            "-----------------------------"
    );

    /**
     * Only used to decide whether output must be scheduled on the main thread. When it is null,
     * lines are sent on the calling thread.
     */
    protected final Platform platform;
    /**
     * Supplies the help colour settings and delivers chat lines. When it is null, the default
     * style is used and lines go straight to the audience.
     */
    protected final LoggerCore logger;

    protected AbstractVerifiedCommand(final Platform platform, final LoggerCore logger) {
        this.platform = platform;
        this.logger = logger;
    }

    /**
     * Text shown inside the brackets of the reply prefix. A subclass returning "Auth" produces
     * "[Auth] " before each prefixed line.
     */
    protected String commandLabel() {
        return "LeavePulse";
    }

    protected final Audience senderAudience(final MagicSender sender) {
        return sender != null ? sender.audience() : null;
    }

    protected final String tr(final MagicSender sender, final String key) {
        return VerifiedMessages.raw(this.senderAudience(sender), key);
    }

    protected final String tr(final MagicSender sender, final String key, final String... replacements) {
        // The cast passes the replacements as the varargs array itself.
        return VerifiedMessages.raw(this.senderAudience(sender), key, (Object[]) replacements);
    }

    protected final String trRich(final MagicSender sender, final String key) {
        // Pairs with replyRich: renderLine does not escape PREFIXED_RICH content, so this text
        // goes out exactly as rawEscaped returns it.
        return VerifiedMessages.rawEscaped(this.senderAudience(sender), key);
    }

    protected final String trRich(final MagicSender sender, final String key, final String... replacements) {
        return VerifiedMessages.rawEscaped(this.senderAudience(sender), key, (Object[]) replacements);
    }

    protected final String resolveKnownText(final MagicSender sender, final String raw) {
        return VerifiedMessages.resolveKnownText(this.senderAudience(sender), raw);
    }

    protected final String resolveErrorText(
            final MagicSender sender,
            final Throwable error,
            final String fallbackKey
    ) {
        return VerifiedMessages.resolveKnownThrowable(this.senderAudience(sender), error, fallbackKey);
    }

    /**
     * Overload for an error that arrives as a plain string, such as a service result's message.
     * The key gives the text to fall back on.
     */
    protected final String resolveErrorText(
            final MagicSender sender,
            final String raw,
            final String fallbackKey
    ) {
        return VerifiedMessages.resolveKnownText(this.senderAudience(sender), raw, fallbackKey);
    }

    protected final String overrideText(
            final MagicSender sender,
            final String configured,
            final String key
    ) {
        return VerifiedMessages.resolveTextOverride(this.senderAudience(sender), configured, key);
    }

    protected final String overrideText(
            final MagicSender sender,
            final String configured,
            final String key,
            final String... replacements
    ) {
        return VerifiedMessages.resolveTextOverride(this.senderAudience(sender), configured, key, (Object[]) replacements);
    }

    protected final String overrideRich(
            final MagicSender sender,
            final String configured,
            final String key
    ) {
        return VerifiedMessages.resolveRichOverride(this.senderAudience(sender), configured, key);
    }

    protected final String overrideRich(
            final MagicSender sender,
            final String configured,
            final String key,
            final String... replacements
    ) {
        return VerifiedMessages.resolveRichOverride(this.senderAudience(sender), configured, key, (Object[]) replacements);
    }

    protected final void replyKey(final MagicSender sender, final String key, final String... replacements) {
        // The translation becomes a PREFIXED_TEXT line, so it is escaped and shown literally after
        // the label prefix.
        this.reply(sender, this.tr(sender, key, replacements));
    }

    protected final void replyRichKey(final MagicSender sender, final String key, final String... replacements) {
        this.replyRich(sender, this.trRich(sender, key, replacements));
    }

    protected final LineItem item(final MagicSender sender, final String key, final String value) {
        // Both the translated label and the value are escaped, so they render literally inside the
        // coloured tree line. A null value becomes an empty string.
        return new LineItem(escapeMiniText(this.tr(sender, key)), escapeMiniText(value != null ? value : ""));
    }

    /**
     * Each call builds a fresh block, so every reply is sent as its own prefixed line. A null
     * sender or message sends nothing.
     */
    protected final void reply(final MagicSender sender, final String message) {
        if (sender == null || message == null) {
            return;
        }
        this.block().reply(message).send(sender);
    }

    protected final void replyRich(final MagicSender sender, final String miniMessage) {
        if (sender == null || miniMessage == null) {
            return;
        }
        this.block().replyRich(miniMessage).send(sender);
    }

    protected final void sendSectionHeader(final MagicSender sender, final String title, final HelpStyle style) {
        this.sendLines(sender, this.sectionHeaderLines(title, style));
    }

    protected final void sendLineItems(final MagicSender sender, final List<LineItem> items, final HelpStyle style) {
        this.sendLines(sender, this.lineItemLines(items, style));
    }

    /**
     * Produces two lines: the title wrapped in the primary colour, then the divider text in the
     * line colour. The title is inserted unescaped, so tags in it take effect. A null style yields
     * no lines.
     */
    protected final List<String> sectionHeaderLines(final String title, final HelpStyle style) {
        List<String> lines = new ArrayList<>();
        if (style == null) {
            return lines;
        }
        lines.add(color(style.primaryTag(), title));
        lines.add(color(style.lineTag(), style.lineText()));
        return lines;
    }

    protected final List<String> lineItemLines(final List<LineItem> items, final HelpStyle style) {
        List<String> lines = new ArrayList<>();
        if (items == null || items.isEmpty() || style == null) {
            return lines;
        }
        // Null items are skipped but still count toward the index. If the final item is null, no
        // line gets the closing branch.
        for (int i = 0; i < items.size(); i++) {
            LineItem item = items.get(i);
            if (item == null) {
                continue;
            }
            boolean last = i == items.size() - 1;
            // With the default style, the last item ("Status", "ok") becomes "<gray>`-
            // </gray><light_purple>Status:</light_purple> <white>ok</white>". Earlier items start
            // with "|-" instead.
            String line = color(style.mutedTag(), this.treePrefix(last) + " ")
                    + color(style.primaryTag(), item.key() + ":")
                    + " "
                    + color(style.textTag(), item.value());
            lines.add(line);
        }
        return lines;
    }

    /**
     * The style is resolved at the moment the block is created, so a changed logger config applies
     * to the next block.
     */
    protected final MessageBlockBuilder block() {
        return new MessageBlockBuilder(this.resolveHelpStyle());
    }

    protected final MessageBlockBuilder block(final HelpStyle style) {
        return new MessageBlockBuilder(style != null ? style : this.resolveHelpStyle());
    }

    protected final String treePrefix(final boolean last) {
        return last ? "`-" : "|-";
    }

    /**
     * A null line adds nothing, and sendOutput then returns on the empty list, so nothing is sent.
     */
    protected final void sendLine(final MagicSender sender, final String line) {
        this.block().line(line).send(sender);
    }

    protected final void sendLines(final MagicSender sender, final List<String> lines) {
        if (sender == null || lines == null || lines.isEmpty()) {
            return;
        }
        this.block().lines(lines).send(sender);
    }

    /**
     * Picks one of two modes. It either derives the colours from the logger's INFO palette or
     * reads explicit primary, muted and text colours from the help settings.
     */
    protected final HelpStyle resolveHelpStyle() {
        if (this.logger == null || this.logger.getConfig() == null || this.logger.getConfig().getHelp() == null) {
            return DEFAULT_STYLE;
        }
        LoggerConfig config = this.logger.getConfig();
        HelpSettings help = config.getHelp();
        String lineText = this.safeLine(help.getLine(), DEFAULT_STYLE.lineText());

        if (help.isUseLoggerColors()) {
            // In palette mode, the primary colour is the palette's first entry and the muted
            // colour is its darkened form. The divider becomes a gradient across the palette when
            // it has more than one colour. The text colour still comes from the help settings.
            String[] palette = config.resolveColors(LogLevel.INFO, false);
            String primary = firstColor(palette, DEFAULT_STYLE.primaryTag());
            String muted = mutedFrom(primary, DEFAULT_STYLE.mutedTag());
            String text = this.normalizeTag(help.getTextColor(), DEFAULT_STYLE.textTag());
            String lineTag = palette != null && palette.length > 1
                    ? ColorUtils.createGradientTag(palette)
                    : primary;
            return new HelpStyle(primary, muted, text, lineTag, lineText);
        }

        // In explicit mode, each null or blank setting falls back to its default. The divider
        // reuses the primary colour.
        String primary = this.normalizeTag(help.getPrimaryColor(), DEFAULT_STYLE.primaryTag());
        String muted = this.normalizeTag(help.getMutedColor(), DEFAULT_STYLE.mutedTag());
        String text = this.normalizeTag(help.getTextColor(), DEFAULT_STYLE.textTag());
        return new HelpStyle(primary, muted, text, primary, lineText);
    }

    /**
     * Trims the tag and falls back when the result is empty. For example, " aqua " becomes "aqua",
     * and "  " becomes the fallback.
     */
    protected final String normalizeTag(final String tag, final String fallback) {
        if (tag == null) {
            return fallback;
        }
        String trimmed = tag.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    protected final String safeLine(final String line, final String fallback) {
        if (line == null) {
            return fallback;
        }
        String trimmed = line.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    protected final String firstColor(final String[] colors, final String fallback) {
        if (colors == null || colors.length == 0) {
            return fallback;
        }
        String primary = colors[0];
        return normalizeTag(primary, fallback);
    }

    /**
     * Only a seven-character hex colour such as "#AA55FF" is darkened, to brightness factor 0.7.
     * Named colours and full tags fall back to the default muted tag.
     */
    protected final String mutedFrom(final String primary, final String fallback) {
        if (primary == null) {
            return fallback;
        }
        String trimmed = primary.trim();
        if (trimmed.startsWith("#") && trimmed.length() == 7) {
            return ColorUtils.adjustBrightness(trimmed, 0.7f);
        }
        return fallback;
    }

    /**
     * Null text gives an empty string, and an empty tag leaves the text uncoloured. An empty text
     * with a tag still yields an open and close pair, which renderLine uses for continuation
     * lines.
     */
    protected final String color(final String tag, final String text) {
        if (text == null) {
            return "";
        }
        if (tag == null || tag.isEmpty()) {
            return text;
        }
        return openTag(tag) + text + closeTag(tag);
    }

    /**
     * Accepts either a bare name such as "white" or a full tag such as "<white>". The bare form is
     * wrapped in angle brackets.
     */
    protected final String openTag(final String tag) {
        String trimmed = tag.trim();
        if (trimmed.startsWith("<") && trimmed.endsWith(">")) {
            return trimmed;
        }
        return "<" + trimmed + ">";
    }

    /**
     * Arguments after the first colon are dropped. "<gradient:#ff0000:#00ff00>" closes with
     * "</gradient>", and the bare "#AA55FF" closes with "</#AA55FF>".
     */
    protected final String closeTag(final String tag) {
        String trimmed = tag.trim();
        if (trimmed.startsWith("<") && trimmed.endsWith(">")) {
            String inner = trimmed.substring(1, trimmed.length() - 1);
            String name = inner.split(":", 2)[0];
            return "</" + name + ">";
        }
        return "</" + trimmed + ">";
    }

    /**
     * The hover text and command are escaped for use inside quoted attributes. The visible raw
     * text is inserted as given, so it may carry its own tags.
     */
    protected final String clickableRaw(final String raw, final String hover, final String command) {
        String hoverText = escapeMiniAttribute(hover);
        String clickCommand = escapeMiniAttribute(command);
        return "<click:run_command:\"" + clickCommand + "\">"
                + "<hover:show_text:\"" + hoverText + "\">"
                + raw
                + "</hover></click>";
    }

    protected final String clickableUrlRaw(final String raw, final String hover, final String url) {
        String hoverText = escapeMiniAttribute(hover);
        String safeUrl = escapeMiniAttribute(url);
        return "<click:open_url:\"" + safeUrl + "\">"
                + "<hover:show_text:\"" + hoverText + "\">"
                + raw
                + "</hover></click>";
    }

    /**
     * Backslashes are escaped first, so the backslashes added for angle brackets are not doubled.
     * For example, "a<b>" becomes "a\<b\>" and shows literally.
     */
    protected final String escapeMiniText(final String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        String escaped = text.replace("\\", "\\\\");
        escaped = escaped.replace("<", "\\<").replace(">", "\\>");
        return escaped;
    }

    /**
     * Same as escapeMiniText, plus double quotes. This lets the value sit inside the quoted
     * attribute without ending it early.
     */
    protected final String escapeMiniAttribute(final String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        String escaped = text.replace("\\", "\\\\");
        escaped = escaped.replace("\"", "\\\"");
        escaped = escaped.replace("<", "\\<").replace(">", "\\>");
        return escaped;
    }

    /**
     * Tags may be bare colour names, hex colours or full tags. The lineTag may be a gradient tag,
     * and lineText is the divider text drawn under section headers.
     */
    protected record HelpStyle(
            String primaryTag,
            String mutedTag,
            String textTag,
            String lineTag,
            String lineText
    ) {
    }

    protected record LineItem(String key, String value) {
    }

    /**
     * Selects how renderLine treats a line. RICH is sent unchanged, PREFIXED_TEXT is escaped and
     * coloured after the label prefix, and PREFIXED_RICH gets the prefix but keeps its tags.
     */
    private enum OutputKind {
        RICH,
        PREFIXED_TEXT,
        PREFIXED_RICH
    }

    private record OutputLine(String content, OutputKind kind) {
    }

    /**
     * Collects lines in order under one fixed style and sends them together. Null lines are
     * ignored at every entry point.
     */
    protected final class MessageBlockBuilder {
        private final HelpStyle style;
        private final List<OutputLine> lines = new ArrayList<>();

        private MessageBlockBuilder(final HelpStyle style) {
            this.style = style;
        }

        protected MessageBlockBuilder reply(final String message) {
            if (message != null) {
                this.lines.add(new OutputLine(message, OutputKind.PREFIXED_TEXT));
            }
            return this;
        }

        protected MessageBlockBuilder replyRich(final String miniMessage) {
            if (miniMessage != null) {
                this.lines.add(new OutputLine(miniMessage, OutputKind.PREFIXED_RICH));
            }
            return this;
        }

        protected MessageBlockBuilder header(final String title) {
            return this.lines(AbstractVerifiedCommand.this.sectionHeaderLines(title, this.style));
        }

        protected MessageBlockBuilder items(final List<LineItem> items) {
            return this.lines(AbstractVerifiedCommand.this.lineItemLines(items, this.style));
        }

        protected MessageBlockBuilder line(final String line) {
            if (line != null) {
                this.lines.add(new OutputLine(line, OutputKind.RICH));
            }
            return this;
        }

        protected MessageBlockBuilder lines(final List<String> blockLines) {
            if (blockLines == null || blockLines.isEmpty()) {
                return this;
            }
            for (String line : blockLines) {
                this.line(line);
            }
            return this;
        }

        protected HelpStyle style() {
            return this.style;
        }

        /**
         * Every call sends all lines collected so far, so calling it twice repeats them. The
         * builder's own list is handed over, not a copy.
         */
        protected void send(final MagicSender sender) {
            AbstractVerifiedCommand.this.sendOutput(sender, this.style, this.lines);
        }
    }

    /**
     * The audience is looked up inside the task, at send time. Lines that render to null are
     * skipped.
     */
    private void sendOutput(final MagicSender sender, final HelpStyle style, final List<OutputLine> lines) {
        if (sender == null || lines == null || lines.isEmpty()) {
            return;
        }
        Runnable sendTask = () -> {
            Audience audience = sender.audience();
            for (OutputLine line : lines) {
                String rendered = this.renderLine(style, line);
                if (rendered == null) {
                    continue;
                }
                // When a logger exists, each line goes through it as an unprefixed INFO chat
                // message to the audience. Otherwise the line is parsed and sent straight to the
                // audience, if one exists.
                if (this.logger != null) {
                    new LogBuilderCore(this.logger, LogLevel.INFO)
                            .noPrefix()
                            .target(LogTarget.CHAT)
                            .to(audience)
                            .send(rendered);
                } else if (audience != null) {
                    audience.send(MessageParser.parseSmart(rendered));
                }
            }
        };

        // Callers on other threads, such as async completion callbacks, have their output
        // scheduled on the main thread. A null platform runs the task inline.
        if (this.platform != null && !this.platform.isMainThread()) {
            Tasks.runOnMain(this.platform, sendTask);
            return;
        }
        sendTask.run();
    }

    private String renderLine(final HelpStyle style, final OutputLine line) {
        if (line == null || line.content() == null) {
            return null;
        }
        // The prefix is built for every line, including RICH lines that do not use it.
        String prefix = this.renderReplyPrefix(style);
        return switch (line.kind()) {
            case RICH -> line.content();
            case PREFIXED_TEXT -> {
                String textTag = style.textTag();
                String escaped = escapeMiniText(line.content());
                // Each newline is followed by the prefix and an empty text-colour pair, so every
                // visual line carries the label. "a\nb" becomes prefix + "<white>a\n" + prefix +
                // "<white></white>b</white>" under the default style.
                String aligned = escaped.replace("\n", "\n" + prefix + color(textTag, ""));
                yield prefix + color(textTag, aligned);
            }
            // Rich content also gets the prefix after each newline, but it is neither escaped nor
            // wrapped in the text colour.
            case PREFIXED_RICH -> prefix + line.content().replace("\n", "\n" + prefix);
        };
    }

    /**
     * With the default style this yields
     * "<gray>[</gray><light_purple>LeavePulse</light_purple><gray>] </gray>".
     */
    private String renderReplyPrefix(final HelpStyle style) {
        return color(style.mutedTag(), "[")
                + color(style.primaryTag(), this.commandLabel())
                + color(style.mutedTag(), "] ");
    }
}
