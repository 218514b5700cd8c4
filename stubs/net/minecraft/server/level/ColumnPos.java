// Stand-in for Minecraft's ColumnPos, written for this project: only what the mod calls.
package net.minecraft.server.level;

/** A block column: x and z block coordinates. */
public record ColumnPos(int x, int z) {
}
