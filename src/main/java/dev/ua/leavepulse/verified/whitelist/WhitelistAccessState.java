/*
 * Whitelist check outcomes; enforcement acts on anything but ALLOWED.
 */
package dev.ua.leavepulse.verified.whitelist;

public enum WhitelistAccessState {
    ALLOWED,
    PENDING_VERIFICATION,
    DENIED
}
