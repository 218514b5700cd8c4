// Stand-in for Minecraft's BlockGetter, written for this project: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Read access to blocks and block entities. */
public interface BlockGetter extends LevelHeightAccessor {

    BlockState getBlockState(BlockPos pos);

    /** The block entity at {@code pos}, or null when there is none. */
    BlockEntity getBlockEntity(BlockPos pos);
}
