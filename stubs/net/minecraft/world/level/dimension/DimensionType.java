// Stand-in for Minecraft's DimensionType, written for this project: only what the mod calls.
package net.minecraft.world.level.dimension;

/**
 * The shape of a dimension: lowest Y, total build height, and the logical height (the part
 * reachable by normal means, measured from {@code minY}).
 */
public record DimensionType(int minY, int height, int logicalHeight) {
}
