// Stand-in for Minecraft's CommandBuildContext (the game is not served here): a marker.
package net.minecraft.commands;

public interface CommandBuildContext {
}
