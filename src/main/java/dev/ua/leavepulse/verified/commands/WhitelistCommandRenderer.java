/*
 * Turns whitelist data into formatted chat blocks using the styling, translation and click helpers
 * of AbstractVerifiedCommand. sendSummary pages a list of applications, and each row is clickable
 * and runs "/wl list <status> <id>". Page buttons run "/wl list <status> page:N", which
 * parsePageToken reads back. sendDetails shows one application's fields, a row of "/wl status <id>
 * <status>" buttons and its form answers. Status and account values are normalised and translated
 * when known and shown as given otherwise.
 */
package dev.ua.leavepulse.verified.commands;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ua.leavepulse.verified.whitelist.WhitelistApplication;
import dev.ua.leavepulse.verified.whitelist.WhitelistApplicationsResponse;
import dev.ua.leavepulse.verified.whitelist.WhitelistFormField;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.commands.MagicSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WhitelistCommandRenderer {
    /**
     * Shared mapper used only to turn non-string payload values into JSON text for display.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final AbstractVerifiedCommand command;
    private final WhitelistService whitelistService;

    WhitelistCommandRenderer(AbstractVerifiedCommand command, WhitelistService whitelistService) {
        this.command = command;
        this.whitelistService = whitelistService;
    }

    /**
     * Accepts a bare number or one prefixed with "page:", "p:" or "#", case-insensitively and
     * after trimming. For example, "Page:12" gives 12. The regex allows 1 to 4 digits, so
     * "p:12345" and "-3" give null, and "0" gives null because pages start at 1.
     */
    Integer parsePageToken(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        String normalized = trimmed.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("page:")) {
            normalized = normalized.substring(5);
        } else if (normalized.startsWith("p:")) {
            normalized = normalized.substring(2);
        } else if (normalized.startsWith("#")) {
            normalized = normalized.substring(1);
        }
        if (!normalized.matches("^\\d{1,4}$")) return null;
        try {
            int page = Integer.parseInt(normalized);
            return page > 0 ? page : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Entries that are null or have a null id are dropped before paging, so page counts reflect
     * only listable applications. An empty or all-filtered list gets the "no requests" reply
     * instead of an empty block.
     */
    void sendSummary(MagicSender sender, WhitelistApplicationsResponse response, String status, int page) {
        if (response == null || response.applications == null || response.applications.isEmpty()) {
            this.command.replyKey(sender, "leavepulse.command.whitelist.no_requests_status",
                    "status", statusLabelInline(sender, status));
            return;
        }
        AbstractVerifiedCommand.HelpStyle style = this.command.resolveHelpStyle();
        List<WhitelistApplication> apps = new ArrayList<>();
        for (WhitelistApplication app : response.applications) {
            if (app == null || app.id == null) continue;
            apps.add(app);
        }
        if (apps.isEmpty()) {
            this.command.replyKey(sender, "leavepulse.command.whitelist.no_requests_status",
                    "status", statusLabelInline(sender, status));
            return;
        }
        int pageSize = resolvePageSize();
        // Example: 17 apps with a page size of 7 give ceil(2.43) = 3 pages. A requested page 5 is
        // clamped to 3, so start = 14 and end = 17. A page of 0 or less is clamped to 1.
        int totalPages = Math.max(1, (int) Math.ceil(apps.size() / (double) pageSize));
        int safePage = clamp(page, 1, totalPages);
        int start = (safePage - 1) * pageSize;
        int end = Math.min(start + pageSize, apps.size());
        // A null or blank status becomes "pending" here, so both the title and the click commands
        // always carry a concrete status.
        String normalizedStatus = normalizeStatus(status);

        String title = this.command.tr(sender, "leavepulse.command.whitelist.list.title",
                "status", formatStatusLabel(sender, normalizedStatus),
                "page", String.valueOf(safePage),
                "totalPages", String.valueOf(totalPages));

        AbstractVerifiedCommand.MessageBlockBuilder block = this.command.block(style)
                .line(this.command.color(style.lineTag(), style.lineText()))
                .line(this.command.color(style.textTag(), this.command.escapeMiniText(title)))
                .line(this.command.color(style.lineTag(), style.lineText()));

        List<WhitelistApplication> pageItems = apps.subList(start, end);
        for (int i = 0; i < pageItems.size(); i++) {
            WhitelistApplication app = pageItems.get(i);
            boolean last = i == pageItems.size() - 1;
            // The label prefers a non-blank Minecraft nick, then a non-blank Discord name, then a
            // translated "unknown". The @discord suffix is added only when both names are present
            // and not blank, so the name is never shown twice.
            String name = firstNonBlank(app.minecraft_nick, app.discord_name);
            String label = name != null ? name : this.command.tr(sender, "leavepulse.word.unknown");
            // Clicking a row re-runs the list command with the application id, which is expected
            // to open that application's details.
            String commandString = "/wl list " + normalizedStatus + " " + app.id;
            String hover = this.command.tr(sender, "leavepulse.command.whitelist.list.hover.open_application",
                    "applicationId", app.id);
            String discordMention = "";
            if (app.discord_name != null && !app.discord_name.isBlank()
                    && app.minecraft_nick != null && !app.minecraft_nick.isBlank()) {
                discordMention = " " + this.command.color(style.mutedTag(),
                        "@" + this.command.escapeMiniText(app.discord_name));
            }
            String rawLine = this.command.color(style.mutedTag(), this.command.treePrefix(last) + " ")
                    + this.command.color(style.textTag(), this.command.escapeMiniText(app.id))
                    + " " + this.command.color(style.mutedTag(), "(")
                    + this.command.color(style.mutedTag(), this.command.escapeMiniText(label))
                    + this.command.color(style.mutedTag(), ")")
                    + discordMention;
            block.line(this.command.clickableRaw(rawLine, hover, commandString));
        }
        // The navigation footer appears only when there is more than one page.
        if (totalPages > 1) {
            block.line(buildWhitelistFooter(sender, normalizedStatus, safePage, totalPages, style));
        }
        block.send(sender);
    }

    /**
     * A null application sends nothing. Optional rows appear only when their value is present,
     * while the id and auto-approval rows are always added. The action bar and then the payload
     * fields follow the info rows.
     */
    void sendDetails(MagicSender sender, WhitelistApplication application) {
        if (application == null) return;
        String label = firstNonBlank(application.minecraft_nick, application.discord_name);
        AbstractVerifiedCommand.HelpStyle style = this.command.resolveHelpStyle();
        AbstractVerifiedCommand.MessageBlockBuilder block = this.command.block(style)
                .header(this.command.tr(sender, "leavepulse.command.whitelist.details.title"));
        List<AbstractVerifiedCommand.LineItem> items = new ArrayList<>();
        items.add(this.command.item(sender, "leavepulse.command.whitelist.details.label.application_id", application.id));
        if (label != null) {
            items.add(this.command.item(sender, "leavepulse.command.whitelist.details.label.player", label));
        }
        if (application.status != null) {
            items.add(this.command.item(sender, "leavepulse.command.whitelist.details.label.status",
                    formatStatusLabel(sender, application.status)));
        }
        if (application.created_at != null) {
            items.add(this.command.item(sender, "leavepulse.command.whitelist.details.label.created_at", application.created_at));
        }
        if (application.reviewed_at != null) {
            items.add(this.command.item(sender, "leavepulse.command.whitelist.details.label.reviewed_at", application.reviewed_at));
        }
        if (application.review_reason != null && !application.review_reason.isBlank()) {
            items.add(this.command.item(sender, "leavepulse.command.whitelist.details.label.reason", application.review_reason));
        }
        items.add(this.command.item(sender, "leavepulse.command.whitelist.details.label.auto_approval",
                this.command.tr(sender, application.auto_approved ? "leavepulse.word.enabled" : "leavepulse.word.disabled")));
        if (application.minecraft_account_type != null) {
            items.add(this.command.item(sender, "leavepulse.command.whitelist.details.label.minecraft_account",
                    formatAccountType(sender, application.minecraft_account_type)));
        }
        if (application.minecraft_uuid != null) {
            items.add(this.command.item(sender, "leavepulse.command.whitelist.details.label.minecraft_uuid", application.minecraft_uuid));
        }
        if (application.discord_name != null) {
            items.add(this.command.item(sender, "leavepulse.command.whitelist.details.label.discord", application.discord_name));
        }
        block.items(items);

        block.header(this.command.tr(sender, "leavepulse.command.whitelist.details.header.actions"));
        block.line(buildActionBar(sender, application, style));

        sendPayloadFields(sender, block, application, style);
        block.send(sender);
    }

    /**
     * Three layouts. When form fields are known, answers follow the form order, using the trimmed
     * field label or else the key, and a missing answer shows the translated "empty". Payload keys
     * not in the form are then appended in map order. Without form fields, raw payload entries are
     * listed. With neither, a single "values: empty" item is shown.
     */
    private void sendPayloadFields(MagicSender sender, AbstractVerifiedCommand.MessageBlockBuilder block,
                                   WhitelistApplication application, AbstractVerifiedCommand.HelpStyle style) {
        Map<String, Object> payload = application.payload != null ? application.payload : Map.of();
        // A null service gives no form fields, and a null list from getFormFields is treated the
        // same way by the check below.
        List<WhitelistFormField> formFields = this.whitelistService != null ? this.whitelistService.getFormFields() : List.of();

        if (formFields != null && !formFields.isEmpty()) {
            block.header(this.command.tr(sender, "leavepulse.command.whitelist.details.header.fields"));

            List<PayloadFieldView> payloadItems = new ArrayList<>();
            LinkedHashSet<String> seen = new LinkedHashSet<>();
            for (WhitelistFormField field : formFields) {
                if (field == null) continue;
                String key = field.key;
                if (key == null || key.isBlank()) continue;
                // Remembers each form key so the extras pass below does not show the same answer
                // twice. A key repeated in the form list is still shown once per field.
                seen.add(key);
                String fieldLabel = field.label != null ? field.label.trim() : "";
                String displayKey = fieldLabel.isEmpty() ? key : fieldLabel;
                Object value = payload.get(key);
                String displayValue = value != null
                        ? formatPayloadValue(sender, value)
                        : this.command.tr(sender, "leavepulse.word.empty");
                payloadItems.add(new PayloadFieldView(displayKey, displayValue));
            }

            if (!payload.isEmpty()) {
                for (Map.Entry<String, Object> entry : payload.entrySet()) {
                    if (entry == null || entry.getKey() == null) continue;
                    if (seen.contains(entry.getKey())) continue;
                    payloadItems.add(new PayloadFieldView(entry.getKey(), formatPayloadValue(sender, entry.getValue())));
                }
            }

            // Reached only when every form field was skipped for a null or blank key and no extra
            // payload entries exist.
            if (payloadItems.isEmpty()) {
                payloadItems.add(new PayloadFieldView(this.command.tr(sender, "leavepulse.command.whitelist.details.label.values"),
                        this.command.tr(sender, "leavepulse.word.empty")));
            }
            sendPayloadFieldViews(sender, block, payloadItems, style);
            return;
        }

        if (!payload.isEmpty()) {
            block.header(this.command.tr(sender, "leavepulse.command.whitelist.details.header.fields"));
            List<PayloadFieldView> payloadItems = new ArrayList<>();
            for (Map.Entry<String, Object> entry : payload.entrySet()) {
                payloadItems.add(new PayloadFieldView(entry.getKey(), formatPayloadValue(sender, entry.getValue())));
            }
            sendPayloadFieldViews(sender, block, payloadItems, style);
            return;
        }

        block.header(this.command.tr(sender, "leavepulse.command.whitelist.details.header.fields"));
        block.items(List.of(this.command.item(sender, "leavepulse.command.whitelist.details.label.values",
                this.command.tr(sender, "leavepulse.word.empty"))));
    }

    /**
     * Uses the configured help page size when the whole config chain is present and the value is
     * positive. Otherwise it uses 7.
     */
    private int resolvePageSize() {
        if (this.command.logger != null && this.command.logger.getConfig() != null
                && this.command.logger.getConfig().getHelp() != null) {
            int pageSize = this.command.logger.getConfig().getHelp().getPageSize();
            if (pageSize > 0) {
                return pageSize;
            }
        }
        return 7;
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Renders "[-] <page text> [+]". At an edge the button is plain muted text with no click
     * action. Example: page 1 of 3 with status "approved" gives an inert "[-]" and a "[+]" that
     * runs "/wl list approved page:2".
     */
    private String buildWhitelistFooter(MagicSender sender, String status, int page, int totalPages,
                                        AbstractVerifiedCommand.HelpStyle style) {
        String prev = buildPageButton(sender, "[-]", page > 1, status, page - 1,
                "leavepulse.command.whitelist.list.footer.previous", style);
        String next = buildPageButton(sender, "[+]", page < totalPages, status, page + 1,
                "leavepulse.command.whitelist.list.footer.next", style);
        return prev + " " + this.command.color(style.mutedTag(), this.command.escapeMiniText(
                this.command.tr(sender, "leavepulse.command.whitelist.list.footer.page",
                        "page", String.valueOf(page),
                        "totalPages", String.valueOf(totalPages)))) + " " + next;
    }

    private String buildPageButton(MagicSender sender, String label, boolean enabled, String status, int page,
                                   String hoverKey, AbstractVerifiedCommand.HelpStyle style) {
        String tinted = this.command.color(style.mutedTag(), this.command.escapeMiniText(label));
        if (!enabled) {
            return tinted;
        }
        // The "page:" prefix is one of the forms parsePageToken accepts, so the button command
        // round-trips through the list command.
        String commandString = "/wl list " + status + " page:" + page;
        return this.command.clickableRaw(tinted, this.command.tr(sender, hoverKey), commandString);
    }

    /**
     * Without a usable id no status command could be built, so only a muted "no actions" text is
     * shown. Otherwise the four status buttons are followed by a website link only when a
     * non-blank URL is present.
     */
    private String buildActionBar(MagicSender sender, WhitelistApplication application,
                                  AbstractVerifiedCommand.HelpStyle style) {
        if (application == null || application.id == null || application.id.isBlank()) {
            return this.command.color(style.mutedTag(), this.command.escapeMiniText(
                    this.command.tr(sender, "leavepulse.command.whitelist.action.none")));
        }
        String id = application.id;
        // A null or blank status normalises to "pending", so the pending button is disabled for
        // such applications.
        String current = normalizeStatus(application.status);
        List<String> parts = new ArrayList<>();
        parts.add(buildStatusButton(sender, "leavepulse.command.whitelist.action.approve", "approved", "green", id, current, style));
        parts.add(buildStatusButton(sender, "leavepulse.command.whitelist.action.deny", "denied", "red", id, current, style));
        parts.add(buildStatusButton(sender, "leavepulse.command.whitelist.action.revision", "revision", "yellow", id, current, style));
        parts.add(buildStatusButton(sender, "leavepulse.command.whitelist.action.pending", "pending", style.mutedTag(), id, current, style));
        if (application.application_url != null && !application.application_url.isBlank()) {
            String raw = this.command.color(style.primaryTag(),
                    this.command.escapeMiniText("[" + this.command.tr(sender, "leavepulse.command.whitelist.action.website") + "]"));
            parts.add(this.command.clickableUrlRaw(raw,
                    this.command.tr(sender, "leavepulse.command.whitelist.action.hover.open_website"),
                    application.application_url));
        }
        return String.join(" ", parts);
    }

    /**
     * The button for the application's current status is rendered muted and not clickable,
     * compared case-insensitively. For example, with current status "denied" the deny button is
     * inert, and the others run "/wl status <id> approved" and so on.
     */
    private String buildStatusButton(MagicSender sender, String labelKey, String status, String colorTag,
                                     String applicationId, String currentStatus,
                                     AbstractVerifiedCommand.HelpStyle style) {
        String label = "[" + this.command.tr(sender, labelKey) + "]";
        String tinted = this.command.color(colorTag, this.command.escapeMiniText(label));
        if (status != null && status.equalsIgnoreCase(currentStatus)) {
            return this.command.color(style.mutedTag(), this.command.escapeMiniText(label));
        }
        String hover = this.command.tr(sender, "leavepulse.command.whitelist.action.hover.set_status",
                "status", formatStatusLabel(sender, status));
        String commandString = "/wl status " + applicationId + " " + status;
        return this.command.clickableRaw(tinted, hover, commandString);
    }

    /**
     * Strings are shown as-is. Other values are serialised as JSON, for example a list of "a" and
     * "b" becomes ["a","b"], falling back to String.valueOf if serialisation throws. A null value
     * shows the translated "null" word, which differs from the "empty" word used for missing
     * answers.
     */
    private String formatPayloadValue(MagicSender sender, Object value) {
        if (value == null) {
            return this.command.tr(sender, "leavepulse.word.null");
        }
        if (value instanceof String stringValue) {
            return stringValue;
        }
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (Exception ignored) {
            return String.valueOf(value);
        }
    }

    /**
     * Each item becomes a key line with a tree branch, then an "Answer:" line holding the first
     * value line, then extra value lines indented under it. The child prefix keeps a vertical bar
     * for every item except the last, so the tree stays connected.
     */
    private void sendPayloadFieldViews(MagicSender sender, AbstractVerifiedCommand.MessageBlockBuilder block,
                                       List<PayloadFieldView> items, AbstractVerifiedCommand.HelpStyle style) {
        for (int i = 0; i < items.size(); i++) {
            PayloadFieldView item = items.get(i);
            if (item == null) continue;
            boolean last = i == items.size() - 1;
            String branchPrefix = this.command.treePrefix(last);
            String childPrefix = last ? "   " : "|  ";
            block.line(this.command.color(style.mutedTag(), branchPrefix + " ")
                    + this.command.color(style.primaryTag(), this.command.escapeMiniText(item.key())));

            // splitPayloadLines never returns an empty array, so index 0 below is always present.
            String[] valueLines = splitPayloadLines(sender, item.value());
            block.line(this.command.color(style.mutedTag(), childPrefix)
                    + this.command.color(style.primaryTag(), this.command.escapeMiniText(
                    this.command.tr(sender, "leavepulse.command.whitelist.details.label.answer") + ":"))
                    + " "
                    + this.command.color(style.textTag(), this.command.escapeMiniText(valueLines[0])));

            for (int lineIndex = 1; lineIndex < valueLines.length; lineIndex++) {
                block.line(this.command.color(style.mutedTag(), childPrefix + "        ")
                        + this.command.color(style.textTag(), this.command.escapeMiniText(valueLines[lineIndex])));
            }
        }
    }

    /**
     * Unifies CRLF and lone CR to LF, trims, splits keeping trailing pieces, then trims each line
     * and drops empty ones. Example: "a\r\n\r\n b " gives ["a", "b"]. Input that is null or blank
     * after trimming yields the single translated "empty" word.
     */
    private String[] splitPayloadLines(MagicSender sender, String raw) {
        String normalized = raw == null
                ? ""
                : raw.replace("\r\n", "\n").replace('\r', '\n').trim();
        if (normalized.isEmpty()) {
            return new String[]{this.command.tr(sender, "leavepulse.word.empty")};
        }
        return Arrays.stream(normalized.split("\n", -1))
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .toArray(String[]::new);
    }

    /**
     * The four known statuses are translated. Any other non-blank value is shown exactly as given,
     * untrimmed, and null or blank values become the translated "unknown".
     */
    private String formatStatusLabel(MagicSender sender, String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "pending", "approved", "denied", "revision" ->
                    this.command.tr(sender, "leavepulse.command.whitelist.status." + normalized);
            default -> value == null || value.isBlank()
                    ? this.command.tr(sender, "leavepulse.command.whitelist.status.unknown")
                    : value;
        };
    }

    /**
     * Same pattern as formatStatusLabel: "official" and "offline" are translated, other non-blank
     * values are shown as given, and null or blank values become "unknown".
     */
    private String formatAccountType(MagicSender sender, String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "official" -> this.command.tr(sender, "leavepulse.command.whitelist.account.official");
            case "offline" -> this.command.tr(sender, "leavepulse.command.whitelist.account.offline");
            default -> value == null || value.isBlank()
                    ? this.command.tr(sender, "leavepulse.command.whitelist.account.unknown")
                    : value;
        };
    }

    private String normalizeStatus(String status) {
        if (status == null || status.isBlank()) {
            return "pending";
        }
        return status.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Lowercases the translated label so it reads naturally inside a sentence.
     */
    private String statusLabelInline(MagicSender sender, String status) {
        return formatStatusLabel(sender, status).toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null, not an empty string, when neither value is usable, and callers test for null
     * to choose a fallback.
     */
    private String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        if (second != null && !second.isBlank()) {
            return second;
        }
        return null;
    }

    /**
     * Holds an already-resolved display key and an already-formatted value string, ready for
     * rendering.
     */
    private record PayloadFieldView(String key, String value) {
    }
}
