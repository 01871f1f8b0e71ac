/*
 * Picks the localized text for players kicked or restricted by the whitelist. PENDING_VERIFICATION
 * gets a variant that names the configured verification server. Every other state, including
 * DENIED and null, gets the generic message.
 */
package dev.ua.leavepulse.verified.whitelist;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;

import java.util.Map;

public final class WhitelistEnforcementMessages {
    private WhitelistEnforcementMessages() {
    }

    public static String resolveKickMessage(WhitelistAccessState accessState, VerifiedConfig config) {
        if (accessState == WhitelistAccessState.PENDING_VERIFICATION) {
            return VerifiedMessages.raw(
                    "leavepulse.default.whitelist.pending_verification.kick",
                    Map.of("server", verificationServer(config))
            );
        }
        return VerifiedMessages.raw("leavepulse.default.whitelist.kick");
    }

    public static String resolveRestrictMessage(WhitelistAccessState accessState, VerifiedConfig config) {
        if (accessState == WhitelistAccessState.PENDING_VERIFICATION) {
            return VerifiedMessages.raw(
                    "leavepulse.default.whitelist.pending_verification.restrict",
                    Map.of("server", verificationServer(config))
            );
        }
        return VerifiedMessages.raw("leavepulse.default.whitelist.restrict");
    }

    /**
     * Returns an empty string rather than null when config, linking or the server is missing,
     * because Map.of rejects null values and would throw. The value is trimmed, so " lobby "
     * becomes "lobby".
     */
    private static String verificationServer(VerifiedConfig config) {
        if (config == null || config.getLinking() == null || config.getLinking().getVerificationServer() == null) {
            return "";
        }
        return config.getLinking().getVerificationServer().trim();
    }
}
