package dev.ua.leavepulse.verified.metrics;

/**
 * Platform-agnostic snapshot of command whitelist state.
 *
 * Semantics:
 * - absent: no command whitelist system detected
 * - allowed: present + leavepulse allowed
 * - blocked: present + leavepulse blocked
 * - unknown: presence is known, but the allow decision cannot be computed
 */
public record CommandWhitelistStatus(
        boolean present,
        Boolean leavePulseAllowed,
        String fixCommand,
        String state
) {
    /**
     * Every factory carries the fix command through unchanged, so callers can show it whatever the
     * state.
     */
    public static CommandWhitelistStatus absent(String fixCommand) {
        return new CommandWhitelistStatus(false, null, fixCommand, "absent");
    }

    public static CommandWhitelistStatus allowed(String fixCommand) {
        return new CommandWhitelistStatus(true, true, fixCommand, "allowed");
    }

    public static CommandWhitelistStatus blocked(String fixCommand) {
        return new CommandWhitelistStatus(true, false, fixCommand, "blocked");
    }

    /**
     * Presence is fixed to true and leavePulseAllowed to null; the caller chooses the state label,
     * since it is not one of the three fixed ones.
     */
    public static CommandWhitelistStatus unknown(String fixCommand, String state) {
        return new CommandWhitelistStatus(true, null, fixCommand, state);
    }
}
