/*
 * Holder for an account's identity fields plus its identity-state string.
 */
package dev.ua.leavepulse.verified.whitelist;

public final class WhitelistPendingVerificationIdentity {
    public String minecraft_uuid;
    public String minecraft_nick;
    public String minecraft_account_type;
    public String minecraft_identity_state;
}
