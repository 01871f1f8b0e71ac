/*
 * Holds the help and paging style: a divider, three colour names, a flag and a page size, each
 * with an inline default and a config key, read only through getters, with no setters.
 */
package dev.ua.theroer.magicutils.config.logger;

import dev.ua.theroer.magicutils.config.annotations.Comment;
import dev.ua.theroer.magicutils.config.annotations.ConfigValue;
import dev.ua.theroer.magicutils.config.annotations.MinValue;

/**
 * How help and paged lists look in chat.
 */
public final class HelpSettings {
    @ConfigValue("line")
    @Comment("Divider line above and below help output")
    private String line = "-----------------------------";

    /**
     * Per its key comment, true means the INFO palette stands in for the three colours below;
     * nothing in this class applies that choice.
     */
    @ConfigValue("use_logger_colors")
    @Comment("Take the colours from the INFO palette instead of the colours below")
    private boolean useLoggerColors = true;

    @ConfigValue("text_color")
    @Comment("Colour of plain help text")
    private String textColor = "white";

    @ConfigValue("primary_color")
    @Comment("Colour of command names")
    private String primaryColor = "light_purple";

    @ConfigValue("muted_color")
    @Comment("Colour of descriptions and hints")
    private String mutedColor = "gray";

    @ConfigValue("page_size")
    @Comment("Entries per page")
    @MinValue(1)
    private int pageSize = 7;

    public String getLine() {
        return line;
    }

    public boolean isUseLoggerColors() {
        return useLoggerColors;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public String getMutedColor() {
        return mutedColor;
    }

    public int getPageSize() {
        return pageSize;
    }
}
