/*
 * Turns what an admin typed into a whitelist application id and builds tab-completion suggestions
 * from cached applications. Each application is named by its Minecraft nick, or by its Discord
 * name when the nick is blank. Nicks are matched case-insensitively. When a nick is shared by
 * several applications, the suggestions take the form "nick:id", and resolveApplicationId accepts
 * that form back. Resolution tries, in order: an id after a separator, an exact id, then a unique
 * nickname.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.whitelist.WhitelistApplication;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.platform.Audience;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WhitelistApplicationLookup {
    private final WhitelistService whitelistService;

    WhitelistApplicationLookup(WhitelistService whitelistService) {
        this.whitelistService = whitelistService;
    }

    /**
     * Returns no suggestions while the service is missing or disabled. Otherwise it reads the
     * known cache, and falls back to the pending cache when the known cache is empty.
     */
    List<String> applicantSuggestions() {
        if (whitelistService == null || !whitelistService.isEnabled()) {
            return List.of();
        }
        List<WhitelistApplication> apps = whitelistService.getKnownCache();
        if (apps.isEmpty()) {
            apps = whitelistService.getPendingCache();
        }
        if (apps.isEmpty()) {
            return List.of();
        }
        // Both maps are keyed by the lowercased nick and keep insertion order, so suggestions
        // follow the order of the cache.
        Map<String, List<String>> nickToIds = new LinkedHashMap<>();
        Map<String, String> nickDisplay = new LinkedHashMap<>();
        LinkedHashSet<String> fallbackIds = new LinkedHashSet<>();
        for (WhitelistApplication app : apps) {
            // Applications without a usable id are left out entirely.
            if (app == null || app.id == null || app.id.isBlank()) {
                continue;
            }
            String id = app.id.trim();
            String nick = firstNonBlank(app.minecraft_nick, app.discord_name);
            if (nick == null) {
                fallbackIds.add(id);
                continue;
            }
            String key = nick.toLowerCase(Locale.ROOT);
            // The first spelling seen for a nick is the one shown. "Steve" then "steve" both group
            // under "steve" and are displayed as "Steve".
            nickDisplay.putIfAbsent(key, nick);
            nickToIds.computeIfAbsent(key, k -> new ArrayList<>()).add(id);
        }
        List<String> suggestions = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : nickToIds.entrySet()) {
            String display = nickDisplay.get(entry.getKey());
            List<String> ids = entry.getValue();
            // A unique nick is suggested bare. Two applications named Steve with ids 12 and 15
            // become "Steve:12" and "Steve:15".
            if (ids.size() == 1) {
                suggestions.add(display);
                continue;
            }
            for (String id : ids) {
                suggestions.add(display + ":" + id);
            }
        }
        // Applications with neither nick nor Discord name are suggested by their bare id, after
        // all the nick entries.
        suggestions.addAll(fallbackIds);
        return suggestions;
    }

    /**
     * With no source list, the pending cache is searched. Input that matches nothing is returned
     * unchanged as the id, and the caller decides what to do with it. Only an ambiguous nickname
     * produces an error message.
     */
    Resolution resolveApplicationId(String input, List<WhitelistApplication> source, Audience audience) {
        if (input == null) {
            // Null input gives a Resolution with neither an id nor an error.
            return new Resolution(null, null);
        }
        String value = input.trim();
        if (value.isEmpty()) {
            return new Resolution(value, null);
        }
        List<WhitelistApplication> apps = source;
        if (apps == null) {
            if (whitelistService == null || !whitelistService.isEnabled()) {
                return new Resolution(value, null);
            }
            apps = whitelistService.getPendingCache();
        }
        if (apps.isEmpty()) {
            return new Resolution(value, null);
        }
        String directId = extractIdFromSuggestion(value, apps);
        if (directId != null) {
            return new Resolution(directId, null);
        }
        WhitelistApplication idMatch = findById(apps, value);
        if (idMatch != null) {
            return new Resolution(idMatch.id, null);
        }
        List<WhitelistApplication> matches = findByNickname(apps, value);
        if (matches.isEmpty()) {
            // No match is not an error: the trimmed input comes back as the id, so a numeric id
            // missing from the list still passes through.
            return new Resolution(value, null);
        }
        // Two or more applications sharing the nick cannot be told apart, so a localized
        // "multiple" message is returned instead of an id.
        if (matches.size() > 1) {
            return new Resolution(null, VerifiedMessages.raw(audience, "leavepulse.command.whitelist.lookup.multiple",
                    "query", value));
        }
        return new Resolution(matches.get(0).id, null);
    }

    /**
     * True only for a non-empty string made entirely of digits. Character.isDigit also accepts
     * digits from non-Latin scripts.
     */
    boolean isLikelyApplicationId(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares ids exactly, with no trimming or case folding. Returns the first match or null.
     */
    WhitelistApplication findById(List<WhitelistApplication> apps, String id) {
        if (id == null) {
            return null;
        }
        for (WhitelistApplication app : apps) {
            if (app != null && app.id != null && app.id.equals(id)) {
                return app;
            }
        }
        return null;
    }

    /**
     * Holds either a resolved id or a message to show. A blank message does not count as an error.
     */
    record Resolution(String applicationId, String errorMessage) {
        boolean hasError() {
            return errorMessage != null && !errorMessage.isBlank();
        }
    }

    private List<WhitelistApplication> findByNickname(List<WhitelistApplication> apps, String nickname) {
        // A null nickname is compared as an empty string, and that never matches, because blank
        // names are skipped by firstNonBlank.
        String target = nickname != null ? nickname.toLowerCase(Locale.ROOT) : "";
        List<WhitelistApplication> matches = new ArrayList<>();
        for (WhitelistApplication app : apps) {
            if (app == null) {
                continue;
            }
            String nick = firstNonBlank(app.minecraft_nick, app.discord_name);
            if (nick != null && nick.toLowerCase(Locale.ROOT).equals(target)) {
                matches.add(app);
            }
        }
        return matches;
    }

    private String extractIdFromSuggestion(String value, List<WhitelistApplication> apps) {
        // Splits at the last ':' or '#', whichever comes later. A separator at position 0 or at
        // the very end is rejected. "Steve#15" yields "15", but only if some application has
        // exactly that id.
        int idx = Math.max(value.lastIndexOf(':'), value.lastIndexOf('#'));
        if (idx <= 0 || idx + 1 >= value.length()) {
            return null;
        }
        String tail = value.substring(idx + 1).trim();
        return findById(apps, tail) != null ? tail : null;
    }

    /**
     * Returns the chosen value untrimmed, or null if both values are null or blank.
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

}
