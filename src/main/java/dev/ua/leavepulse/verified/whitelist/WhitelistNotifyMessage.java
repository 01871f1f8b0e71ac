/*
 * Turns a whitelist status-change payload map into a chat notice. fromPayload reduces it to a
 * headline, a /wl find command and hover text. toComponent renders those as an Adventure component
 * with a clickable, underlined [View] link. Status and review-source values are trimmed and
 * lower-cased before being mapped to display labels, and unrecognized values pass through as text.
 */
package dev.ua.leavepulse.verified.whitelist;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

public record WhitelistNotifyMessage(
        String headline,
        String viewCommand,
        String hoverText
) {
    /**
     * A null payload yields a fixed fallback notice instead of throwing.
     */
    public static WhitelistNotifyMessage fromPayload(Map<String, Object> payload) {
        if (payload == null) {
            return new WhitelistNotifyMessage("Whitelist updated: unknown", "/wl", "No application payload");
        }

        String appId = stringValue(payload, "application_id");
        String nick = firstNonBlank(stringValue(payload, "minecraft_nick"), "unknown");
        String status = normalizeStatus(stringValue(payload, "status"));
        String previousStatus = normalizeStatus(stringValue(payload, "previous_status"));
        String reason = stringValue(payload, "review_reason");
        String source = formatReviewSource(stringValue(payload, "review_source"));

        // With nick "Steve", status "approved" and previous_status "pending", the headline is
        // "Whitelist: Steve Pending -> Approved". With only a status it is "Whitelist: Steve ->
        // Approved". With a previous status but a blank status the target reads "Unknown", and
        // with neither it stays "Whitelist: Steve".
        String headline = "Whitelist: " + nick;
        if (!previousStatus.isBlank()) {
            headline += " " + statusLabel(previousStatus) + " -> " + statusLabel(status);
        } else if (!status.isBlank()) {
            headline += " -> " + statusLabel(status);
        }

        // Prefers the application id and falls back to the nick, which is itself "unknown" when
        // blank, so the command always has an argument.
        String viewQuery = !appId.isBlank() ? appId : nick;
        String viewCommand = "/wl find " + viewQuery;

        // Only non-blank details become lines; if there are none, the hover text is empty and
        // toComponent substitutes its own.
        List<String> hoverLines = new ArrayList<>();
        if (!appId.isBlank()) {
            hoverLines.add("Application: " + appId);
        }
        if (!source.isBlank()) {
            hoverLines.add("Source: " + source);
        }
        if (!reason.isBlank()) {
            hoverLines.add("Reason: " + reason);
        }

        String hoverText = String.join("\n", hoverLines);
        return new WhitelistNotifyMessage(headline, viewCommand, hoverText);
    }

    public Component toComponent() {
        // "[LeavePulse] " in gray and purple.
        Component prefix = Component.text("[", NamedTextColor.GRAY)
                .append(Component.text("LeavePulse", NamedTextColor.LIGHT_PURPLE))
                .append(Component.text("] ", NamedTextColor.GRAY));

        Component message = prefix.append(Component.text(headline, NamedTextColor.WHITE));
        // [View] is added only with a non-blank command, which fromPayload always supplies but
        // direct record construction may not.
        if (viewCommand != null && !viewCommand.isBlank()) {
            Component hover = (hoverText != null && !hoverText.isBlank())
                    ? Component.text(hoverText, NamedTextColor.GRAY)
                    : Component.text("View application details", NamedTextColor.GRAY);

            Component view = Component.text("[View]", NamedTextColor.AQUA)
                    .decorate(TextDecoration.UNDERLINED)
                    .clickEvent(ClickEvent.runCommand(viewCommand))
                    .hoverEvent(HoverEvent.showText(hover));

            message = message.append(Component.space()).append(view);
        }

        return message;
    }

    private static String normalizeStatus(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * In fromPayload this receives an already normalized status, so an unmapped " On_Hold " shows
     * as "on_hold", while a blank status becomes "Unknown".
     */
    private static String statusLabel(String status) {
        return switch (normalizeStatus(status)) {
            case "approved" -> "Approved";
            case "denied" -> "Denied";
            case "revision" -> "Revision requested";
            case "pending" -> "Pending";
            default -> status == null || status.isBlank() ? "Unknown" : status;
        };
    }

    /**
     * Unmapped sources keep their original casing and are only trimmed; a blank source yields "",
     * so no Source line is added.
     */
    private static String formatReviewSource(String value) {
        return switch (normalizeStatus(value)) {
            case "website" -> "Website";
            case "discord" -> "Discord";
            case "minecraft" -> "Minecraft";
            case "internal_api" -> "Internal API";
            case "auto", "auto_approve" -> "Auto approval";
            default -> value == null ? "" : value.trim();
        };
    }

    private static String firstNonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Non-string values are stringified, so an Integer 42 becomes "42"; missing keys and null
     * values both give "".
     */
    private static String stringValue(Map<String, Object> payload, String key) {
        Object value = payload.get(key);
        return value == null ? "" : String.valueOf(value).trim();
    }
}
