/*
 * Holds the stateless auth policy that platform listeners share. It decides whether a player is
 * restricted and how a UUID maps to an account type. It also picks the pending state and message
 * key that follow a check result, and which command roots stay usable while unauthenticated.
 */
package dev.ua.leavepulse.verified.auth;

import dev.ua.leavepulse.verified.identity.FloodgateSupport;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Platform-neutral in-game authentication policy:
 * restriction rules, prompt selection and command allowlist logic.
 */
public final class GameAuthFlow {

    /**
     * These are compared against the output of commandRoot, which lower-cases and strips the
     * slash, so entries must be lowercase and have no slash.
     */
    private static final Set<String> ALLOWED_COMMANDS = Set.of("login", "register", "changepin");
    private static final String PERMISSION_BYPASS = "leavepulse.auth.bypass";
    private static final String LOGIN_PROMPT_KEY = "leavepulse.command.auth.rich.login_prompt";
    private static final String REGISTER_PROMPT_KEY = "leavepulse.command.auth.rich.register_prompt";
    private static final String TIMEOUT_KICK_KEY = "leavepulse.command.auth.timeout_kick";

    private GameAuthFlow() {
    }

    public static boolean shouldRestrict(boolean authEnabled, boolean authenticated, boolean hasBypass) {
        // Restriction needs all three conditions: auth is on, the player is not yet authenticated,
        // and the player has no bypass.
        return authEnabled && !authenticated && !hasBypass;
    }

    public static String resolveUuidType(UUID playerId) {
        if (playerId == null) {
            return "unknown";
        }
        // Checked first because a Bedrock UUID would otherwise be classified by its version digit.
        if (FloodgateSupport.isBedrockPlayer(playerId)) {
            return "bedrock";
        }

        String uuidStr = playerId.toString().replace("-", "");
        // Index 12 of the 32 hex digits is the UUID version nibble. For 123e4567-e89b-42d3-... the
        // dashless form is 123e4567e89b42d3..., which gives '4' and so "mojang", while a
        // name-based version 3 UUID gives "offline".
        char versionNibble = uuidStr.charAt(12);
        if (versionNibble == '4') {
            return "mojang";
        }
        if (versionNibble == '3') {
            return "offline";
        }
        return "unknown";
    }

    public static GameAuthState pendingState(GameAuthCheckResult result) {
        // Switching on a null result throws NullPointerException. NOT_REQUIRED maps to null, which
        // beginPendingAuth treats as nothing to do.
        return switch (result) {
            case LOGIN_REQUIRED -> GameAuthState.AWAITING_LOGIN;
            case REGISTER_REQUIRED -> GameAuthState.AWAITING_REGISTER;
            case NOT_REQUIRED -> null;
        };
    }

    public static String promptKey(GameAuthCheckResult result) {
        return switch (result) {
            case LOGIN_REQUIRED -> LOGIN_PROMPT_KEY;
            case REGISTER_REQUIRED -> REGISTER_PROMPT_KEY;
            case NOT_REQUIRED -> null;
        };
    }

    public static String reminderKey(GameAuthState state) {
        // Any state other than AWAITING_REGISTER, including null when no state was stored, falls
        // back to the login prompt.
        return state == GameAuthState.AWAITING_REGISTER ? REGISTER_PROMPT_KEY : LOGIN_PROMPT_KEY;
    }

    public static String timeoutKickKey() {
        return TIMEOUT_KICK_KEY;
    }

    public static Set<String> allowedCommands() {
        return ALLOWED_COMMANDS;
    }

    public static String permissionBypass() {
        return PERMISSION_BYPASS;
    }

    public static boolean isAllowedCommand(String input) {
        String root = commandRoot(input);
        return root != null && ALLOWED_COMMANDS.contains(root);
    }

    public static String commandRoot(String input) {
        if (input == null) {
            return null;
        }

        String normalized = input.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return null;
        }
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        if (normalized.isEmpty()) {
            return null;
        }

        // Only a space ends the root, so " /Login 1234 " becomes "login". A bare "/" or blank
        // input yields null, and isAllowedCommand then returns false.
        int separator = normalized.indexOf(' ');
        return separator >= 0 ? normalized.substring(0, separator) : normalized;
    }
}
