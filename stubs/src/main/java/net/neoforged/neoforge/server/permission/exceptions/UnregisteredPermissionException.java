// Stand-in for NeoForge's UnregisteredPermissionException (the loader is not served here).
package net.neoforged.neoforge.server.permission.exceptions;

import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public class UnregisteredPermissionException extends RuntimeException {
    private final PermissionNode<?> node;

    public UnregisteredPermissionException(PermissionNode<?> node) {
        super("Tried to query PermissionNode '" + node.getNodeName() + "' although it has not been registered beforehand");
        this.node = node;
    }

    public PermissionNode<?> getNode() {
        return node;
    }
}
