/*
 * Plain holder for one whitelisted account's identity fields.
 */
package dev.ua.leavepulse.verified.whitelist;

public final class WhitelistEntry {
    public String minecraft_uuid;
    public String minecraft_nick;
    public String minecraft_account_type;
    public String discord_name;
}
