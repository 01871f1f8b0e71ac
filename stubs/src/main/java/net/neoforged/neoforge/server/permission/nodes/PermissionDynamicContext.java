// Stand-in for NeoForge's PermissionDynamicContext (the loader is not served here): a vararg type only.
package net.neoforged.neoforge.server.permission.nodes;

public class PermissionDynamicContext<T> {
}
