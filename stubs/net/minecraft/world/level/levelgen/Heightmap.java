// Stand-in for Minecraft's Heightmap, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Per-column top heights of one chunk for one {@link Types}: for each of the 256 columns, the Y
 * just above the topmost block that counts (the chunk's lowest Y when none does).
 */
public final class Heightmap {

    private final ChunkAccess chunk;
    private final Predicate<BlockState> isOpaque;
    private final short[] firstAvailable = new short[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.isOpaque = type.isOpaque();
        Arrays.fill(firstAvailable, (short) chunk.getMinBuildHeight());
    }

    /** One above the topmost counting block of the column at local {@code (x, z)}. */
    public int getFirstAvailable(int x, int z) {
        return firstAvailable[(z << 4) | x];
    }

    /** Sets the column's value by scanning it from {@code fromY} down. */
    public void recompute(int x, int z, int fromY) {
        int min = chunk.getMinBuildHeight();
        for (int y = fromY; y >= min; y--) {
            if (isOpaque.test(chunk.getBlockState(x, y, z))) {
                firstAvailable[(z << 4) | x] = (short) (y + 1);
                return;
            }
        }
        firstAvailable[(z << 4) | x] = (short) min;
    }

    /** Follows a block change at local {@code (x, y, z)} to {@code state}. */
    public void update(int x, int y, int z, BlockState state) {
        // Returns nothing, unlike Minecraft's update, which returns true when it moves the
        // column's top.
        int top = getFirstAvailable(x, z);
        if (isOpaque.test(state)) {
            if (y >= top) firstAvailable[(z << 4) | x] = (short) (y + 1);
        } else if (y == top - 1) {
            recompute(x, z, y - 1);
        }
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
        MOTION_BLOCKING_NO_LEAVES;

        /** The test a block passes to count for this kind of heightmap. */
        public Predicate<BlockState> isOpaque() {
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE -> state -> !state.isAir();
                case OCEAN_FLOOR_WG, OCEAN_FLOOR -> BlockState::blocksMotion;
                case MOTION_BLOCKING -> state -> state.blocksMotion() || !state.getFluidState().isEmpty();
                case MOTION_BLOCKING_NO_LEAVES -> state -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                        && !state.is(BlockTags.LEAVES);
            };
        }
    }
}
