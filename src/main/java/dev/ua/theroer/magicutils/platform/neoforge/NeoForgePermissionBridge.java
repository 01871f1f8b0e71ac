package dev.ua.theroer.magicutils.platform.neoforge;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Boolean permission nodes published to NeoForge's permission API, each defaulting to an op level.
 * One node is kept per name; a later registration of the same name replaces the earlier one.
 */
public final class NeoForgePermissionBridge {
    /**
     * Insertion-ordered. Every access goes through a lock on the class.
     */
    private static final Map<String, PermissionNode<Boolean>> NODES = new LinkedHashMap<>();

    private NeoForgePermissionBridge() {
    }

    public static synchronized void register(String permission, int fallbackOpLevel) {
        if (permission == null || permission.isBlank()) {
            return;
        }
        // Split at the first dot: "mymod.cmd.reload" gives namespace "mymod" and path
        // "cmd.reload". A name with no dot, or one starting with a dot, keeps the whole name as
        // namespace and gets path "root".
        int dot = permission.indexOf('.');
        String namespace = dot > 0 ? permission.substring(0, dot) : permission;
        String path = dot > 0 ? permission.substring(dot + 1) : "root";
        NODES.put(permission, new PermissionNode<>(namespace, path, PermissionTypes.BOOLEAN,
                (player, uuid, context) -> player != null && player.hasPermissions(fallbackOpLevel)));
    }

    /**
     * Adds every registered node the event does not hold yet.
     */
    public static synchronized void addRegisteredNodes(PermissionGatherEvent.Nodes event) {
        for (PermissionNode<Boolean> node : NODES.values()) {
            if (!event.getNodes().contains(node)) {
                event.addNodes(node);
            }
        }
    }

    /**
     * The permission API's answer for a gathered node; otherwise whether the player has the op
     * level.
     */
    public static boolean hasPermission(ServerPlayer player, String permission, int fallbackOpLevel) {
        if (player == null) {
            return false;
        }
        PermissionNode<Boolean> node;
        // Only the map lookup holds the lock. The permission API is queried outside it.
        synchronized (NeoForgePermissionBridge.class) {
            node = permission != null ? NODES.get(permission) : null;
        }
        Collection<PermissionNode<?>> gathered = PermissionAPI.getRegisteredNodes();
        // A node the API has not gathered, such as one registered after the gather event, falls
        // back to the op level.
        if (node != null && gathered != null && gathered.contains(node)) {
            // A null answer counts as denied.
            return Boolean.TRUE.equals(PermissionAPI.getPermission(player, node));
        }
        return player.hasPermissions(fallbackOpLevel);
    }

    /**
     * Players as above; the console and other sources by their permission level.
     */
    public static boolean hasPermission(CommandSourceStack source, String permission, int fallbackOpLevel) {
        if (source == null) {
            return false;
        }
        ServerPlayer player = source.getPlayer();
        // A source without a player is checked by the source's own permission level.
        return player != null ? hasPermission(player, permission, fallbackOpLevel) : source.hasPermission(fallbackOpLevel);
    }
}
