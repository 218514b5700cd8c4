// Stand-in for Minecraft's LevelAccessor, written for this project: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A world that can be read and written. */
public interface LevelAccessor extends LevelReader {

    /** Sets the block at {@code pos}; {@code flags} are the block update flags. */
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
