/*
 * Carries one chat message received from the Discord bridge and turns it into Minecraft-side text.
 * fromPayload reads trimmed string fields and up to five linked Minecraft nicks from a loosely
 * typed map. The message is then rendered either as a fixed colored Adventure component or through
 * a placeholder template. The reply helpers supply the " (reply …)" or "reply …: " fragments used
 * by both paths. The single-name sanitizer keeps those fragments to one line.
 */
package dev.ua.leavepulse.verified.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public record DiscordBridgeChatMessage(
    String authorName,
    String content,
    String replyAuthorName,
    String replyContent,
    String replyMessageId,
    List<String> linkedMinecraftNicks
) {
    /**
     * Used whenever the caller's template is null or blank; {reply_suffix} expands to "" when
     * there is no reply.
     */
    private static final String DEFAULT_TEMPLATE = "[Discord] {author_name}{reply_suffix}: {content}";

    /**
     * A null payload yields author "unknown" with every other field empty. Missing keys become ""
     * and values are converted with String.valueOf and trimmed, so numbers are accepted as text.
     */
    public static DiscordBridgeChatMessage fromPayload(Map<String, Object> payload) {
        if (payload == null) {
            return new DiscordBridgeChatMessage("unknown", "", "", "", "", java.util.Collections.emptyList());
        }
        String author = stringValue(payload, "author_name");
        String message = stringValue(payload, "content");
        String replyAuthor = stringValue(payload, "reply_author_name");
        String replyBody = stringValue(payload, "reply_content");
        String replyMessageId = stringValue(payload, "reply_message_id");
        if (author.isBlank()) {
            author = "unknown";
        }
        return new DiscordBridgeChatMessage(
            author,
            message,
            replyAuthor,
            replyBody,
            replyMessageId,
            parseLinkedNicks(payload.get("linked_minecraft_nicks"))
        );
    }

    /**
     * Produces a GRAY "[", an AQUA "Discord", a WHITE author name, and GRAY reply suffix and
     * content, the same layout as DEFAULT_TEMPLATE but colored per part.
     */
    public Component toComponent() {
        Component prefix = Component.text("[", NamedTextColor.GRAY)
            .append(Component.text("Discord", NamedTextColor.AQUA))
            .append(Component.text("] ", NamedTextColor.GRAY));
        Component name = Component.text(authorName, NamedTextColor.WHITE);
        Component sep = Component.text(replySuffix() + ": ", NamedTextColor.GRAY);
        Component msg = Component.text(content, NamedTextColor.GRAY);
        return prefix.append(name).append(sep).append(msg);
    }

    /**
     * A template that renders to blank text falls back to the colored layout. Otherwise the whole
     * rendered string is one GRAY text component.
     */
    public Component toComponent(String template) {
        String rendered = renderTemplate(template);
        if (rendered.isBlank()) {
            return toComponent();
        }
        return Component.text(rendered, NamedTextColor.GRAY);
    }

    /**
     * The first linked nick wins. Without one, the trimmed author name is used, and "discord" is
     * returned when that is blank too.
     */
    public String preferredMinecraftName() {
        List<String> linked = linkedMinecraftNicks();
        if (!linked.isEmpty()) {
            return linked.get(0);
        }
        String fallback = authorName != null ? authorName.trim() : "";
        return fallback.isBlank() ? "discord" : fallback;
    }

    /**
     * Replacements run in sequence, so placeholder text inside an earlier substituted value is
     * expanded by later steps. Example with the default template, author "Ann", reply author "Bob"
     * and content "hi": "[Discord] Ann (reply Bob): hi". {reply} is an alias of {reply_suffix}.
     */
    public String renderTemplate(String template) {
        String raw = template != null ? template.trim() : "";
        if (raw.isBlank()) {
            raw = DEFAULT_TEMPLATE;
        }
        return raw
            .replace("{author_name}", authorName != null ? authorName : "")
            .replace("{content}", content != null ? content : "")
            .replace("{minecraft_name}", preferredMinecraftName())
            .replace("{linked_nicks}", joinLinkedNicks())
            .replace("{reply_author_name}", replyAuthorName != null ? replyAuthorName : "")
            .replace("{reply_content}", replyContent != null ? replyContent : "")
            .replace("{reply_message_id}", replyMessageId != null ? replyMessageId : "")
            .replace("{reply_suffix}", replySuffix())
            .replace("{reply_prefix}", replyPrefix())
            .replace("{reply}", replySuffix());
    }

    /**
     * Overrides the record accessor so callers get an empty list instead of null when the record
     * was built directly with null.
     */
    public List<String> linkedMinecraftNicks() {
        return linkedMinecraftNicks != null ? linkedMinecraftNicks : java.util.Collections.emptyList();
    }

    private static String stringValue(Map<String, Object> payload, String key) {
        Object v = payload.get(key);
        return v == null ? "" : String.valueOf(v).trim();
    }

    /**
     * Only Iterable values are read. Null and blank entries are dropped, collection stops at five
     * nicks, and the result is an unmodifiable copy. Any other type, or no usable entries, gives
     * an empty list.
     */
    private static List<String> parseLinkedNicks(Object raw) {
        if (raw instanceof Iterable<?> iterable) {
            List<String> nicks = new ArrayList<>();
            for (Object value : iterable) {
                if (value == null) continue;
                String nick = String.valueOf(value).trim();
                if (nick.isBlank()) continue;
                nicks.add(nick);
                if (nicks.size() >= 5) {
                    break;
                }
            }
            return nicks.isEmpty() ? java.util.Collections.emptyList() : List.copyOf(nicks);
        }
        return java.util.Collections.emptyList();
    }

    /**
     * Any one non-blank field marks a reply, so an id alone still produces the bare " (reply)" or
     * "reply: " form.
     */
    public boolean hasReply() {
        String replyAuthor = replyAuthorName != null ? replyAuthorName.trim() : "";
        String replyBody = replyContent != null ? replyContent.trim() : "";
        String replyId = replyMessageId != null ? replyMessageId.trim() : "";
        return !replyAuthor.isBlank() || !replyBody.isBlank() || !replyId.isBlank();
    }

    public String replySuffix() {
        if (!hasReply()) {
            return "";
        }
        String target = replyAuthorName != null ? replyAuthorName.trim() : "";
        if (!target.isBlank()) {
            return " (reply " + sanitizeInline(target, 48) + ")";
        }
        return " (reply)";
    }

    public String replyPrefix() {
        if (!hasReply()) {
            return "";
        }
        String target = replyAuthorName != null ? replyAuthorName.trim() : "";
        if (!target.isBlank()) {
            return "reply " + sanitizeInline(target, 48) + ": ";
        }
        return "reply: ";
    }

    private String joinLinkedNicks() {
        var linked = linkedMinecraftNicks();
        if (linked.isEmpty()) {
            return "";
        }
        java.util.StringJoiner joiner = new java.util.StringJoiner(", ");
        for (String nick : linked) {
            if (nick != null && !nick.isBlank()) {
                joiner.add(nick);
            }
        }
        return joiner.toString();
    }

    /**
     * Newlines become spaces before measuring. A 50-character name keeps its first 48 characters,
     * loses any trailing spaces, and gets "…", so the result can exceed maxLen by one character.
     */
    private static String sanitizeInline(String value, int maxLen) {
        if (value == null) {
            return "";
        }
        String oneLine = value.replace('\n', ' ').replace('\r', ' ').trim();
        if (oneLine.length() <= maxLen) {
            return oneLine;
        }
        return oneLine.substring(0, maxLen).trim() + "…";
    }
}
