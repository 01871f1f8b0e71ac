/*
 * Platform-neutral whitelist enforcement for players of type P: subclasses supply the player's
 * UUID and name and how to disconnect or warn them, and this base decides when to act. Each check
 * first runs shouldEnforce, which requires a present, enabled service, no bypass permission and an
 * enforced scope. It then asks the whitelist service for an access state, and ALLOWED means no
 * action. Join kicks and the online sweep act only in kick mode, interaction limits only in
 * restrict mode, and chat limits whenever the service reports chat restriction. The resolvers
 * return null for "nothing to do" and otherwise the non-allowed state to act on.
 */
package dev.ua.leavepulse.verified.whitelist;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.identity.FloodgateSupport;
import dev.ua.leavepulse.verified.permissions.VerifiedPermissions;

import java.util.UUID;

public abstract class AbstractWhitelistListener<P> {
    protected final WhitelistService whitelistService;
    protected final VerifiedConfig config;

    protected AbstractWhitelistListener(WhitelistService whitelistService, VerifiedConfig config) {
        this.whitelistService = whitelistService;
        this.config = config;
    }

    /**
     * Returns true only after disconnect has been called with a non-ALLOWED state; false means no
     * action was needed.
     */
    protected final boolean handleJoinKick(P player) {
        WhitelistAccessState accessState = resolveJoinKickState(player);
        if (accessState == null) {
            return false;
        }
        disconnect(player, accessState);
        return true;
    }

    protected final WhitelistAccessState resolveJoinKickState(P player) {
        return resolveKickState(player);
    }

    protected final WhitelistAccessState resolveChatRestrictionState(P player) {
        return resolveChatState(player);
    }

    protected final WhitelistAccessState resolveInteractionRestrictionState(P player) {
        return resolveInteractionState(player);
    }

    /**
     * The chat and interaction handlers both end in notifyRestricted and differ only in which
     * resolver gates them; true means the player was notified.
     */
    protected final boolean handleChatRestriction(P player) {
        WhitelistAccessState accessState = resolveChatState(player);
        if (accessState == null) {
            return false;
        }
        notifyRestricted(player, accessState);
        return true;
    }

    protected final boolean handleInteractionRestriction(P player) {
        WhitelistAccessState accessState = resolveInteractionState(player);
        if (accessState == null) {
            return false;
        }
        notifyRestricted(player, accessState);
        return true;
    }

    /**
     * Does nothing outside kick mode or for a null iterable; null players inside it are skipped
     * because shouldEnforce rejects them.
     */
    protected final void reconcileOnlinePlayers(Iterable<? extends P> players) {
        if (players == null || !isKickMode()) {
            return;
        }
        for (P player : players) {
            if (!shouldEnforce(player)) {
                continue;
            }
            WhitelistAccessState accessState = resolveAccessState(player);
            if (accessState == WhitelistAccessState.ALLOWED) {
                continue;
            }
            disconnect(player, accessState);
        }
    }

    /**
     * Gate shared by every resolver and the sweep: false for a null player, a missing or disabled
     * service, or a holder of the bypass permission; otherwise the scope hook decides.
     */
    protected final boolean shouldEnforce(P player) {
        if (player == null || whitelistService == null || !whitelistService.isEnabled()) {
            return false;
        }
        if (VerifiedPermissions.hasWhitelistBypass(player)) {
            return false;
        }
        return isScopeEnforced(whitelistService.getScopeType());
    }

    /**
     * Mode matching ignores case, so "KICK" counts; a null mode matches neither kick nor restrict,
     * which leaves only chat restriction able to act.
     */
    protected final boolean isKickMode() {
        return whitelistService != null
                && whitelistService.isEnabled()
                && "kick".equalsIgnoreCase(whitelistService.getEnforcementMode());
    }

    protected final boolean isRestrictMode() {
        return whitelistService != null
                && whitelistService.isEnabled()
                && "restrict".equalsIgnoreCase(whitelistService.getEnforcementMode());
    }

    /**
     * A null player, like an absent service below, resolves to DENIED rather than ALLOWED, so
     * these paths fail closed.
     */
    protected final WhitelistAccessState resolveAccessState(P player) {
        if (player == null) {
            return WhitelistAccessState.DENIED;
        }
        return resolveAccessState(playerId(player), playerName(player));
    }

    protected final WhitelistAccessState resolveAccessState(UUID playerId, String playerName) {
        if (whitelistService == null) {
            return WhitelistAccessState.DENIED;
        }
        // The service also receives FloodgateSupport's Bedrock flag for this UUID alongside the id
        // and name.
        return whitelistService.resolveAccessState(
                playerId,
                playerName,
                FloodgateSupport.isBedrockPlayer(playerId)
        );
    }

    protected final String kickMessage(WhitelistAccessState accessState) {
        return WhitelistEnforcementMessages.resolveKickMessage(accessState, config);
    }

    protected final String restrictMessage(WhitelistAccessState accessState) {
        return WhitelistEnforcementMessages.resolveRestrictMessage(accessState, config);
    }

    /**
     * Override hook; returning false makes shouldEnforce skip enforcement for the service's
     * current scope type.
     */
    protected boolean isScopeEnforced(String scopeType) {
        return true;
    }

    protected abstract UUID playerId(P player);

    protected abstract String playerName(P player);

    protected abstract void disconnect(P player, WhitelistAccessState accessState);

    protected abstract void notifyRestricted(P player, WhitelistAccessState accessState);

    /**
     * Like the other two private resolvers, this maps ALLOWED to null so only a state worth acting
     * on comes back; for example, PENDING_VERIFICATION in kick mode is returned as is and selects
     * the pending kick message.
     */
    private WhitelistAccessState resolveKickState(P player) {
        if (!shouldEnforce(player) || !isKickMode()) {
            return null;
        }

        WhitelistAccessState accessState = resolveAccessState(player);
        return accessState == WhitelistAccessState.ALLOWED ? null : accessState;
    }

    /**
     * Depends on the restrict-chat flag, not on the enforcement mode, so chat can also be limited
     * while the mode is kick.
     */
    private WhitelistAccessState resolveChatState(P player) {
        if (!shouldEnforce(player) || whitelistService == null || !whitelistService.isRestrictChat()) {
            return null;
        }

        WhitelistAccessState accessState = resolveAccessState(player);
        return accessState == WhitelistAccessState.ALLOWED ? null : accessState;
    }

    /**
     * Interaction limits need restrict mode, so in kick mode this always returns null.
     */
    private WhitelistAccessState resolveInteractionState(P player) {
        if (!shouldEnforce(player) || !isRestrictMode()) {
            return null;
        }

        WhitelistAccessState accessState = resolveAccessState(player);
        return accessState == WhitelistAccessState.ALLOWED ? null : accessState;
    }
}
