/*
 * Holds the logger's settings as annotated fields with defaults, stored in a file named logger
 * with the format's extension, with a nested HelpSettings section under "help". Colours stay
 * comma-separated strings until resolveColors picks the string for a level and splits it into an
 * array. Console output and a null level get an empty array.
 */
package dev.ua.theroer.magicutils.config.logger;

import dev.ua.theroer.magicutils.config.annotations.Comment;
import dev.ua.theroer.magicutils.config.annotations.ConfigFile;
import dev.ua.theroer.magicutils.config.annotations.ConfigSection;
import dev.ua.theroer.magicutils.config.annotations.ConfigValue;
import dev.ua.theroer.magicutils.logger.LogLevel;

/**
 * The logger's own settings: debug output, chat prefix, colours per level and help style.
 */
@ConfigFile("logger.{ext}")
@Comment("Logger settings")
public final class LoggerConfig {
    @ConfigValue("debug")
    @Comment("Write DEBUG and TRACE lines to the console")
    private boolean debug = false;

    @ConfigValue("chat_prefix")
    @Comment("MiniMessage text put before logger lines in chat (empty for none)")
    private String chatPrefix = "";

    @ConfigValue("info_colors")
    @Comment("Chat colours of INFO lines, separated by commas; two or more make a gradient")
    private String infoColors = "#a78bfa,#f472b6";

    @ConfigValue("success_colors")
    @Comment("Chat colours of SUCCESS lines")
    private String successColors = "green";

    @ConfigValue("warn_colors")
    @Comment("Chat colours of WARN lines")
    private String warnColors = "gold";

    @ConfigValue("error_colors")
    @Comment("Chat colours of ERROR lines")
    private String errorColors = "red";

    @ConfigValue("debug_colors")
    @Comment("Chat colours of DEBUG and TRACE lines")
    private String debugColors = "gray";

    @ConfigSection("help")
    private HelpSettings help = new HelpSettings();

    public boolean isDebug() {
        return debug;
    }

    public String getChatPrefix() {
        return chatPrefix;
    }

    public HelpSettings getHelp() {
        return help;
    }

    /**
     * The colours of a level as MiniMessage colour names or #RRGGBB values. The console is written
     * without colours, so it gets none.
     */
    public String[] resolveColors(LogLevel level, boolean console) {
        if (console || level == null) {
            return new String[0];
        }
        // A switch expression with no default must name every LogLevel constant, so a new level
        // needs a case here; DEBUG and TRACE share one string.
        String colors = switch (level) {
            case INFO -> infoColors;
            case SUCCESS -> successColors;
            case WARN -> warnColors;
            case ERROR -> errorColors;
            case DEBUG, TRACE -> debugColors;
        };
        // Null or blank gives an empty array; otherwise spaces around commas are dropped, so "
        // #a78bfa , #f472b6 " becomes ["#a78bfa", "#f472b6"] and "gold" becomes ["gold"]; a
        // trailing comma adds nothing, since split drops trailing empty strings.
        return colors == null || colors.isBlank() ? new String[0] : colors.trim().split("\\s*,\\s*");
    }
}
