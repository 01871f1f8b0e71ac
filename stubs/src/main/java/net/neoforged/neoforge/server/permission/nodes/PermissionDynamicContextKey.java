// Stand-in for NeoForge's PermissionDynamicContextKey (the loader is not served here): a vararg type only.
package net.neoforged.neoforge.server.permission.nodes;

public class PermissionDynamicContextKey<T> {
}
