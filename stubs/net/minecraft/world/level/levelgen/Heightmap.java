// Stand-in for Minecraft's Heightmap, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen;

/** Per-column top heights of a chunk, one kind per {@link Types}. */
public final class Heightmap {

    private Heightmap() {
    }

    /** Which blocks count when finding a column's top. */
    public enum Types {
        /** Any non-air block, during generation. */
        WORLD_SURFACE_WG,
        /** Any non-air block. */
        WORLD_SURFACE,
        /** Solid ground, ignoring fluids, during generation. */
        OCEAN_FLOOR_WG,
        /** Solid ground, ignoring fluids. */
        OCEAN_FLOOR,
        /** Blocks that stop movement, and fluids. */
        MOTION_BLOCKING,
        /** As {@link #MOTION_BLOCKING}, but leaves don't count. */
        MOTION_BLOCKING_NO_LEAVES
    }
}
