package dev.ua.leavepulse.verified.permissions;

import dev.ua.leavepulse.verified.auth.GameAuthFlow;
import dev.ua.theroer.magicutils.commands.MagicSender;
import dev.ua.theroer.magicutils.platform.Audience;

import java.util.List;

/**
 * Shared permission nodes and checks used by verified.
 */
public final class VerifiedPermissions {
    /**
     * Root admin permission node.
     */
    public static final String ADMIN = "leavepulse.admin";

    /**
     * Maintenance bypass permission node.
     */
    public static final String MAINTENANCE_BYPASS = "leavepulse.maintenance.bypass";

    /**
     * Authentication bypass permission node.
     */
    public static final String AUTH_BYPASS = GameAuthFlow.permissionBypass();

    /**
     * Whitelist bypass permission node.
     */
    public static final String WHITELIST_BYPASS = "leavepulse.whitelist.bypass";

    /**
     * Whitelist admin-notification permission node.
     */
    public static final String WHITELIST_NOTIFY = "leavepulse.whitelist.notify";

    /**
     * Notification needs a lower OP level than the admin nodes, so a level-3 operator receives
     * alerts but cannot bypass anything.
     */
    private static final int NOTIFY_FALLBACK_OP_LEVEL = 3;
    private static final int ADMIN_FALLBACK_OP_LEVEL = 4;

    private VerifiedPermissions() {
    }

    /**
     * Whether the sender has permission to bypass maintenance.
     */
    public static boolean hasMaintenanceBypass(Object sender) {
        return hasMaintenanceBypass(rawSenderLookup(sender));
    }

    /**
     * Whether the audience has permission to bypass maintenance.
     */
    public static boolean hasMaintenanceBypass(Audience audience) {
        return hasMaintenanceBypass(audienceLookup(audience));
    }

    /**
     * Whether the lookup has permission to bypass maintenance.
     */
    public static boolean hasMaintenanceBypass(PermissionLookup lookup) {
        // Holding ADMIN also grants the maintenance bypass. Auth and whitelist bypass have no such
        // ADMIN fallback.
        return lookup != null
                && (lookup.has(MAINTENANCE_BYPASS, ADMIN_FALLBACK_OP_LEVEL)
                || lookup.has(ADMIN, ADMIN_FALLBACK_OP_LEVEL));
    }

    /**
     * Whether the sender has permission to bypass authentication.
     */
    public static boolean hasAuthBypass(Object sender) {
        return hasAuthBypass(rawSenderLookup(sender));
    }

    /**
     * Whether the lookup has permission to bypass authentication.
     */
    public static boolean hasAuthBypass(PermissionLookup lookup) {
        // Only the node itself is checked, so holding ADMIN does not bypass authentication.
        return lookup != null && lookup.has(AUTH_BYPASS, ADMIN_FALLBACK_OP_LEVEL);
    }

    /**
     * Whether the sender has permission to bypass whitelist enforcement.
     */
    public static boolean hasWhitelistBypass(Object sender) {
        return hasWhitelistBypass(rawSenderLookup(sender));
    }

    /**
     * Whether the audience has permission to bypass whitelist enforcement.
     */
    public static boolean hasWhitelistBypass(Audience audience) {
        return hasWhitelistBypass(audienceLookup(audience));
    }

    /**
     * Whether the lookup has permission to bypass whitelist enforcement.
     */
    public static boolean hasWhitelistBypass(PermissionLookup lookup) {
        // Only the dedicated node is checked, so holding ADMIN does not bypass the whitelist.
        return lookup != null
                && lookup.has(WHITELIST_BYPASS, ADMIN_FALLBACK_OP_LEVEL);
    }

    /**
     * Whether the sender should receive whitelist violation alerts.
     */
    public static boolean hasWhitelistNotify(Object sender) {
        return hasWhitelistNotify(rawSenderLookup(sender));
    }

    /**
     * Whether the audience should receive whitelist violation alerts.
     */
    public static boolean hasWhitelistNotify(Audience audience) {
        return hasWhitelistNotify(audienceLookup(audience));
    }

    /**
     * Whether the lookup should receive whitelist violation alerts.
     */
    public static boolean hasWhitelistNotify(PermissionLookup lookup) {
        return lookup != null
                && (lookup.has(WHITELIST_NOTIFY, NOTIFY_FALLBACK_OP_LEVEL)
                || lookup.has(ADMIN, ADMIN_FALLBACK_OP_LEVEL));
    }

    /**
     * Default grants for the permission nodes.
     */
    public static List<PermissionDefault> permissionDefaults() {
        // These levels should stay in step with the fallback levels used in the checks above, or
        // default grants and checks will disagree.
        return List.of(
                new PermissionDefault(ADMIN, ADMIN_FALLBACK_OP_LEVEL),
                new PermissionDefault(MAINTENANCE_BYPASS, ADMIN_FALLBACK_OP_LEVEL),
                new PermissionDefault(AUTH_BYPASS, ADMIN_FALLBACK_OP_LEVEL),
                new PermissionDefault(WHITELIST_BYPASS, ADMIN_FALLBACK_OP_LEVEL),
                new PermissionDefault(WHITELIST_NOTIFY, NOTIFY_FALLBACK_OP_LEVEL)
        );
    }

    /**
     * Default permission grant definition.
     */
    public record PermissionDefault(String permission, int fallbackOpLevel) {
    }

    /**
     * Permission lookup by node with a fallback OP level.
     */
    @FunctionalInterface
    public interface PermissionLookup {
        boolean has(String permission, int fallbackOpLevel);
    }

    private static PermissionLookup rawSenderLookup(Object sender) {
        // A null sender is denied every permission, and the check is made when the lookup is
        // called, not when it is built.
        return (permission, fallbackOpLevel) -> sender != null
                && MagicSender.hasPermission(sender, permission, fallbackOpLevel);
    }

    private static PermissionLookup audienceLookup(Audience audience) {
        // A null audience is denied every permission, so the public checks return false for it.
        return (permission, fallbackOpLevel) -> audience != null
                && audience.hasPermission(permission, fallbackOpLevel);
    }
}
