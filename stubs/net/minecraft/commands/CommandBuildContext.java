// Stand-in for Minecraft's CommandBuildContext, written for this project: only what the mod calls.
package net.minecraft.commands;

/**
 * What argument types may look up while commands are built. The mod receives it with command
 * registration but never reads it.
 */
public interface CommandBuildContext {
}
