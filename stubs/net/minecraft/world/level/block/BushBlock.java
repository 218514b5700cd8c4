// Stand-in for Minecraft's BushBlock, written for this project: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A small plant rooted in the block below (grasses, seagrass, crops, berry bushes). */
public abstract class BushBlock extends Block {
    protected BushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** It stays only while it stands on dirt (any block in {@code #minecraft:dirt}). */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Only the dirt tag counts here; Minecraft also accepts farmland.
        return level.getBlockState(pos.below()).is(BlockTags.DIRT);
    }
}
