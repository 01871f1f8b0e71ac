// Stand-in for NeoForge's PermissionType (the loader is not served here).
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionType<T> {
    PermissionType() {
    }
}
