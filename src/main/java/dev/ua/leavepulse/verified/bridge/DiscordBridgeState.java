package dev.ua.leavepulse.verified.bridge;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DiscordBridgeState {
    private static final String DEFAULT_DISCORD_TO_MC_MODE = "spoof";
    private static final String DEFAULT_DISCORD_TO_MC_PLAIN_FORMAT = "[Discord] {author_name}{reply_suffix}: {content}";
    private static final String DEFAULT_DISCORD_TO_MC_SPOOF_CONTENT_FORMAT = "{content}";
    private static final String DEFAULT_MINECRAFT_CHAT_FILTER_MODE = "contains";
    private static final String DEFAULT_MINECRAFT_CHAT_BLOCK_MESSAGE = "Message blocked by server rules.";
    private static final String DEFAULT_MC_TO_DISCORD_CHAT_ADAPTER = "standard";
    private static final long COMMAND_ECHO_SUPPRESSION_WINDOW_MILLIS = 2500L;

    private final AtomicBoolean enabled = new AtomicBoolean(false);
    private final AtomicBoolean mcToDiscordEnabled = new AtomicBoolean(false);
    private final AtomicBoolean discordToMcEnabled = new AtomicBoolean(false);
    private final AtomicBoolean minecraftChatFilterEnabled = new AtomicBoolean(false);
    private final AtomicBoolean mcToDiscordChatRoutingEnabled = new AtomicBoolean(false);
    private final DiscordBridgeLoopGuard loopGuard = new DiscordBridgeLoopGuard();
    private final Set<String> mcToDiscordEvents = ConcurrentHashMap.newKeySet();
    private final Map<String, MinecraftToDiscordChatAdapter> chatAdapters = Map.of(
            DEFAULT_MC_TO_DISCORD_CHAT_ADAPTER,
            new StandardMinecraftToDiscordChatAdapter(),
            "carbonchat",
            new CarbonChatMinecraftToDiscordChatAdapter()
    );
    private final Map<String, Long> mcToDiscordCommandEchoSuppressions = new ConcurrentHashMap<>();
    private volatile String discordToMcMode = DEFAULT_DISCORD_TO_MC_MODE;
    private volatile String discordToMcPlainFormat = DEFAULT_DISCORD_TO_MC_PLAIN_FORMAT;
    private volatile String discordToMcSpoofContentFormat = DEFAULT_DISCORD_TO_MC_SPOOF_CONTENT_FORMAT;
    private volatile String discordToMcTargetChannel = "";
    private volatile String minecraftChatFilterMode = DEFAULT_MINECRAFT_CHAT_FILTER_MODE;
    private volatile boolean minecraftChatFilterCaseSensitive = false;
    private volatile List<String> minecraftChatFilterPatterns = List.of();
    private volatile List<java.util.regex.Pattern> minecraftChatFilterRegexPatterns = List.of();
    private volatile String minecraftChatFilterBlockMessage = DEFAULT_MINECRAFT_CHAT_BLOCK_MESSAGE;
    private volatile MinecraftChatRoutingConfig mcToDiscordChatRouting = defaultChatRoutingConfig();

    public boolean isEnabled() {
        return enabled.get();
    }

    public boolean isMcToDiscordEnabled() {
        return enabled.get() && mcToDiscordEnabled.get();
    }

    public boolean isDiscordToMcEnabled() {
        return enabled.get() && discordToMcEnabled.get();
    }

    public boolean isDiscordToMcPlainMode() {
        return "plain".equals(discordToMcMode);
    }

    public boolean isDiscordToMcSpoofMode() {
        return !isDiscordToMcPlainMode();
    }

    public String discordToMcMode() {
        return discordToMcMode;
    }

    public String discordToMcPlainFormat() {
        return discordToMcPlainFormat;
    }

    public String discordToMcSpoofContentFormat() {
        return discordToMcSpoofContentFormat;
    }

    public String discordToMcTargetChannel() {
        return discordToMcTargetChannel;
    }

    public String minecraftChatFilterBlockMessage() {
        return minecraftChatFilterBlockMessage;
    }

    public boolean shouldBlockMinecraftChat(String message) {
        if (!enabled.get() || !minecraftChatFilterEnabled.get()) {
            return false;
        }
        if (message == null || message.isBlank()) {
            return false;
        }

        if ("regex".equals(minecraftChatFilterMode)) {
            for (java.util.regex.Pattern pattern : minecraftChatFilterRegexPatterns) {
                if (pattern.matcher(message).find()) {
                    return true;
                }
            }
            return false;
        }

        String input = minecraftChatFilterCaseSensitive
                ? message
                : message.toLowerCase(Locale.ROOT);
        for (String pattern : minecraftChatFilterPatterns) {
            if (pattern.isBlank()) {
                continue;
            }
            String needle = minecraftChatFilterCaseSensitive
                    ? pattern
                    : pattern.toLowerCase(Locale.ROOT);
            if (input.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    public boolean isMcToDiscordEventEnabled(String eventType) {
        if (!isMcToDiscordEnabled()) {
            return false;
        }
        String normalized = normalizeEventType(eventType);
        if (normalized == null) {
            return false;
        }
        return mcToDiscordEvents.contains(normalized);
    }

    public DiscordBridgeLoopGuard loopGuard() {
        return loopGuard;
    }

    public boolean isStandardChatAdapter() {
        MinecraftChatRoutingConfig config = mcToDiscordChatRouting;
        return config == null || DEFAULT_MC_TO_DISCORD_CHAT_ADAPTER.equals(config.adapter());
    }

    public boolean isCarbonChatAdapter() {
        MinecraftChatRoutingConfig config = mcToDiscordChatRouting;
        return config != null && "carbonchat".equals(config.adapter());
    }

    public boolean isChatControlAdapter() {
        MinecraftChatRoutingConfig config = mcToDiscordChatRouting;
        return config != null && "chatcontrol".equals(config.adapter());
    }

    public boolean isNativeChatAdapter() {
        return isCarbonChatAdapter() || isChatControlAdapter();
    }

    public boolean shouldUseNativeMcToDiscordRelay() {
        return isMcToDiscordEnabled()
                && mcToDiscordChatRoutingEnabled.get()
                && isNativeChatAdapter();
    }

    public boolean shouldUseNativeDiscordToMcDelivery() {
        return isDiscordToMcEnabled() && isNativeChatAdapter();
    }

    public boolean shouldRelayNativeChannel(String channelName) {
        if (!shouldUseNativeMcToDiscordRelay()) {
            return false;
        }
        if (channelName == null || channelName.isBlank()) {
            return false;
        }
        String normalized = channelName.trim().toLowerCase(Locale.ROOT);
        for (String candidate : mcToDiscordChatRouting.relayChannels()) {
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            if (normalized.equals(candidate.trim().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    public MinecraftChatRoute routeMinecraftChatMessage(String message) {
        if (!isMcToDiscordEnabled()) {
            return MinecraftChatRoute.skip();
        }
        MinecraftChatRoutingConfig config = mcToDiscordChatRouting;
        if (!mcToDiscordChatRoutingEnabled.get()) {
            return MinecraftChatRoute.relay(message);
        }
        return resolveChatAdapter(config).routeChatMessage(message, config);
    }

    public MinecraftChatRoute routeMinecraftCommand(String commandLine) {
        if (!isMcToDiscordEnabled()) {
            return MinecraftChatRoute.skip();
        }
        MinecraftChatRoutingConfig config = mcToDiscordChatRouting;
        if (!mcToDiscordChatRoutingEnabled.get()) {
            return MinecraftChatRoute.skip();
        }
        return resolveChatAdapter(config).routeCommand(commandLine, config);
    }

    public boolean shouldSuppressMcToDiscordEcho(String playerId, String message) {
        if (playerId == null || playerId.isBlank() || message == null || message.isBlank()) {
            return false;
        }
        long now = System.currentTimeMillis();
        String key = buildSuppressionKey(playerId, message);
        Long expiresAt = mcToDiscordCommandEchoSuppressions.get(key);
        if (expiresAt == null) {
            return false;
        }
        if (expiresAt <= now) {
            mcToDiscordCommandEchoSuppressions.remove(key, expiresAt);
            return false;
        }
        return true;
    }

    public void suppressNextMcToDiscordEcho(String playerId, String message) {
        if (playerId == null || playerId.isBlank() || message == null || message.isBlank()) {
            return;
        }
        cleanupExpiredCommandSuppressions();
        mcToDiscordCommandEchoSuppressions.put(
                buildSuppressionKey(playerId, message),
                System.currentTimeMillis() + COMMAND_ECHO_SUPPRESSION_WINDOW_MILLIS
        );
    }

    public void applyConfig(Map<String, Object> payload) {
        if (payload == null) {
            enabled.set(false);
            mcToDiscordEnabled.set(false);
            discordToMcEnabled.set(false);
            discordToMcMode = DEFAULT_DISCORD_TO_MC_MODE;
            discordToMcPlainFormat = DEFAULT_DISCORD_TO_MC_PLAIN_FORMAT;
            discordToMcSpoofContentFormat = DEFAULT_DISCORD_TO_MC_SPOOF_CONTENT_FORMAT;
            discordToMcTargetChannel = "";
            resetMinecraftChatFilter();
            resetChatRouting();
            mcToDiscordEvents.clear();
            return;
        }

        enabled.set(boolValue(payload.get("enabled")));
        mcToDiscordEnabled.set(boolValue(payload.get("mc_to_discord_enabled")));
        discordToMcEnabled.set(boolValue(payload.get("discord_to_mc_enabled")));
        discordToMcMode = normalizeDiscordToMcMode(payload.get("discord_to_mc_mode"));
        discordToMcPlainFormat = normalizeDiscordToMcPlainFormat(payload.get("discord_to_mc_plain_format"));
        discordToMcSpoofContentFormat = normalizeDiscordToMcSpoofContentFormat(payload.get("discord_to_mc_spoof_content_format"));
        discordToMcTargetChannel = normalizeMinecraftChannelName(payload.get("discord_to_mc_target_channel"));
        applyMinecraftChatFilter(payload.get("minecraft_chat_filter"));
        applyChatRouting(payload.get("mc_to_discord_chat_routing"));

        mcToDiscordEvents.clear();
        Object rawEvents = payload.get("mc_to_discord_events");
        if (rawEvents instanceof List<?> list) {
            for (Object item : list) {
                String normalized = normalizeEventType(item);
                if (normalized != null) {
                    mcToDiscordEvents.add(normalized);
                }
            }
        } else if (rawEvents instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String normalized = normalizeEventType(entry.getKey());
                if (normalized == null) {
                    continue;
                }
                if (boolValue(entry.getValue())) {
                    mcToDiscordEvents.add(normalized);
                }
            }
        }
    }

    private void applyMinecraftChatFilter(Object rawFilter) {
        if (!(rawFilter instanceof Map<?, ?> map)) {
            resetMinecraftChatFilter();
            return;
        }
        minecraftChatFilterEnabled.set(boolValue(map.get("enabled")));
        minecraftChatFilterMode = normalizeMinecraftChatFilterMode(map.get("mode"));
        minecraftChatFilterCaseSensitive = boolValue(map.get("case_sensitive"));
        minecraftChatFilterBlockMessage = normalizeMinecraftChatBlockMessage(map.get("block_message"));
        List<String> patterns = normalizePatternList(map.get("patterns"));
        minecraftChatFilterPatterns = patterns;
        if ("regex".equals(minecraftChatFilterMode)) {
            minecraftChatFilterRegexPatterns = compileRegexPatterns(patterns, minecraftChatFilterCaseSensitive);
        } else {
            minecraftChatFilterRegexPatterns = List.of();
        }
    }

    private void resetMinecraftChatFilter() {
        minecraftChatFilterEnabled.set(false);
        minecraftChatFilterMode = DEFAULT_MINECRAFT_CHAT_FILTER_MODE;
        minecraftChatFilterCaseSensitive = false;
        minecraftChatFilterPatterns = List.of();
        minecraftChatFilterRegexPatterns = List.of();
        minecraftChatFilterBlockMessage = DEFAULT_MINECRAFT_CHAT_BLOCK_MESSAGE;
    }

    private void applyChatRouting(Object rawRouting) {
        if (!(rawRouting instanceof Map<?, ?> map)) {
            resetChatRouting();
            return;
        }
        mcToDiscordChatRoutingEnabled.set(boolValue(map.get("enabled")));
        String adapter = normalizeChatRoutingAdapter(map.get("adapter"));
        List<String> globalPrefixes = normalizePrefixList(
                map.get("global_prefixes"),
                List.of("!")
        );
        List<String> globalCommands = normalizeCommandList(
                map.get("global_commands"),
                List.of("g", "global")
        );
        List<String> localCommands = normalizeCommandList(
                map.get("local_commands"),
                List.of("l", "local")
        );
        List<String> relayChannels = normalizeChannelList(map.get("relay_channels"));
        mcToDiscordChatRouting = new MinecraftChatRoutingConfig(
                mcToDiscordChatRoutingEnabled.get(),
                adapter,
                globalPrefixes,
                globalCommands,
                localCommands,
                relayChannels
        );
    }

    private void resetChatRouting() {
        mcToDiscordChatRoutingEnabled.set(false);
        mcToDiscordChatRouting = defaultChatRoutingConfig();
        mcToDiscordCommandEchoSuppressions.clear();
    }

    private MinecraftToDiscordChatAdapter resolveChatAdapter(MinecraftChatRoutingConfig config) {
        if (config == null) {
            return chatAdapters.get(DEFAULT_MC_TO_DISCORD_CHAT_ADAPTER);
        }
        MinecraftToDiscordChatAdapter adapter = chatAdapters.get(config.adapter());
        if (adapter != null) {
            return adapter;
        }
        return chatAdapters.get(DEFAULT_MC_TO_DISCORD_CHAT_ADAPTER);
    }

    private void cleanupExpiredCommandSuppressions() {
        long now = System.currentTimeMillis();
        mcToDiscordCommandEchoSuppressions.entrySet().removeIf(entry ->
                entry.getValue() == null || entry.getValue().longValue() <= now
        );
    }

    private static MinecraftChatRoutingConfig defaultChatRoutingConfig() {
        return new MinecraftChatRoutingConfig(
                false,
                DEFAULT_MC_TO_DISCORD_CHAT_ADAPTER,
                List.of("!"),
                List.of("g", "global"),
                List.of("l", "local"),
                List.of()
        );
    }

    private static String normalizeEventType(Object value) {
        if (value == null) {
            return null;
        }
        String raw = value.toString().trim().toLowerCase();
        return raw.isBlank() ? null : raw;
    }

    private static boolean boolValue(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            return n.intValue() != 0;
        }
        if (value instanceof String s) {
            String v = s.trim().toLowerCase();
            return v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("on");
        }
        return false;
    }

    private static String normalizeDiscordToMcMode(Object value) {
        if (value == null) {
            return DEFAULT_DISCORD_TO_MC_MODE;
        }
        String raw = value.toString().trim().toLowerCase();
        if (raw.equals("plain")) {
            return "plain";
        }
        return DEFAULT_DISCORD_TO_MC_MODE;
    }

    private static String normalizeDiscordToMcPlainFormat(Object value) {
        if (value == null) {
            return DEFAULT_DISCORD_TO_MC_PLAIN_FORMAT;
        }
        String raw = value.toString().trim();
        if (raw.isBlank()) {
            return DEFAULT_DISCORD_TO_MC_PLAIN_FORMAT;
        }
        if (raw.length() > 512) {
            return raw.substring(0, 512);
        }
        return raw;
    }

    private static String normalizeDiscordToMcSpoofContentFormat(Object value) {
        if (value == null) {
            return DEFAULT_DISCORD_TO_MC_SPOOF_CONTENT_FORMAT;
        }
        String raw = value.toString().trim();
        if (raw.isBlank()) {
            return DEFAULT_DISCORD_TO_MC_SPOOF_CONTENT_FORMAT;
        }
        if (raw.length() > 512) {
            return raw.substring(0, 512);
        }
        return raw;
    }

    private static String normalizeMinecraftChatFilterMode(Object value) {
        if (value == null) {
            return DEFAULT_MINECRAFT_CHAT_FILTER_MODE;
        }
        String raw = value.toString().trim().toLowerCase(Locale.ROOT);
        if (raw.equals("regex")) {
            return "regex";
        }
        return DEFAULT_MINECRAFT_CHAT_FILTER_MODE;
    }

    private static String normalizeMinecraftChatBlockMessage(Object value) {
        if (value == null) {
            return DEFAULT_MINECRAFT_CHAT_BLOCK_MESSAGE;
        }
        String raw = value.toString().trim();
        if (raw.isBlank()) {
            return DEFAULT_MINECRAFT_CHAT_BLOCK_MESSAGE;
        }
        if (raw.length() > 256) {
            return raw.substring(0, 256);
        }
        return raw;
    }

    private static List<String> normalizePatternList(Object value) {
        if (!(value instanceof List<?> list)) {
            return List.of();
        }
        List<String> out = new java.util.ArrayList<>();
        for (Object item : list) {
            if (item == null) {
                continue;
            }
            String pattern = item.toString().trim();
            if (pattern.isBlank()) {
                continue;
            }
            if (pattern.length() > 256) {
                pattern = pattern.substring(0, 256);
            }
            out.add(pattern);
            if (out.size() >= 200) {
                break;
            }
        }
        return List.copyOf(out);
    }

    private static List<java.util.regex.Pattern> compileRegexPatterns(List<String> patterns, boolean caseSensitive) {
        if (patterns == null || patterns.isEmpty()) {
            return List.of();
        }
        int flags = caseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE;
        List<java.util.regex.Pattern> out = new java.util.ArrayList<>();
        for (String pattern : patterns) {
            try {
                out.add(java.util.regex.Pattern.compile(pattern, flags));
            } catch (java.util.regex.PatternSyntaxException ignored) {
                // Invalid regex patterns are skipped.
            }
        }
        return List.copyOf(out);
    }

    private static String normalizeChatRoutingAdapter(Object value) {
        if (value == null) {
            return DEFAULT_MC_TO_DISCORD_CHAT_ADAPTER;
        }
        String raw = value.toString().trim().toLowerCase(Locale.ROOT);
        if (raw.equals("carbonchat")) {
            return "carbonchat";
        }
        if (raw.equals("chatcontrol")) {
            return "chatcontrol";
        }
        return DEFAULT_MC_TO_DISCORD_CHAT_ADAPTER;
    }

    private static String normalizeMinecraftChannelName(Object value) {
        if (value == null) {
            return "";
        }
        String raw = value.toString().trim().toLowerCase(Locale.ROOT);
        if (raw.isBlank()) {
            return "";
        }
        if (raw.length() > 128) {
            return raw.substring(0, 128);
        }
        return raw;
    }

    private static List<String> normalizePrefixList(Object value, List<String> defaults) {
        if (!(value instanceof List<?> list)) {
            return defaults;
        }
        List<String> out = new java.util.ArrayList<>();
        for (Object item : list) {
            if (item == null) {
                continue;
            }
            String prefix = item.toString().trim();
            if (prefix.isBlank()) {
                continue;
            }
            if (prefix.length() > 16) {
                prefix = prefix.substring(0, 16);
            }
            out.add(prefix);
            if (out.size() >= 20) {
                break;
            }
        }
        return out.isEmpty() ? defaults : List.copyOf(out);
    }

    private static List<String> normalizeCommandList(Object value, List<String> defaults) {
        if (!(value instanceof List<?> list)) {
            return defaults;
        }
        List<String> out = new java.util.ArrayList<>();
        for (Object item : list) {
            if (item == null) {
                continue;
            }
            String alias = item.toString().trim().toLowerCase(Locale.ROOT);
            if (alias.startsWith("/")) {
                alias = alias.substring(1);
            }
            if (alias.isBlank()) {
                continue;
            }
            if (alias.length() > 64) {
                alias = alias.substring(0, 64);
            }
            if (out.contains(alias)) {
                continue;
            }
            out.add(alias);
            if (out.size() >= 20) {
                break;
            }
        }
        return out.isEmpty() ? defaults : List.copyOf(out);
    }

    private static List<String> normalizeChannelList(Object value) {
        if (!(value instanceof List<?> list)) {
            return List.of();
        }
        List<String> out = new java.util.ArrayList<>();
        for (Object item : list) {
            String channel = normalizeMinecraftChannelName(item);
            if (channel.isBlank() || out.contains(channel)) {
                continue;
            }
            out.add(channel);
            if (out.size() >= 50) {
                break;
            }
        }
        return List.copyOf(out);
    }

    private static String buildSuppressionKey(String playerId, String message) {
        return playerId.trim().toLowerCase(Locale.ROOT) + "\u0000" + message.trim();
    }
}
