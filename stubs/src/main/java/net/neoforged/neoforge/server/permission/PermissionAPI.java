// Stand-in for NeoForge's PermissionAPI (the loader is not served here): gathered nodes, default resolvers.
package net.neoforged.neoforge.server.permission;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

import java.util.Collection;
import java.util.Set;

public final class PermissionAPI {
    private static Set<PermissionNode<?>> registeredNodes;

    private PermissionAPI() {
    }

    public static Collection<PermissionNode<?>> getRegisteredNodes() {
        return registeredNodes;
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!registeredNodes.contains(node)) {
            throw new UnregisteredPermissionException(node);
        }
        // Always the node's default resolver here; NeoForge asks the active permission handler.
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }

    /** Posts the gather event on the game bus and keeps the nodes, as at server about-to-start. */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Nodes nodes = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        registeredNodes = Set.copyOf(nodes.getNodes());
    }
}
