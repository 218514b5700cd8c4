// Stand-in for Minecraft's BlockBehaviour, written for this project: only what the mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** What a block's states do in the world, set from its {@link Properties}. */
public abstract class BlockBehaviour {
    final boolean hasCollision;
    final boolean fullBlock;
    final boolean replaceable;
    final boolean air;

    protected BlockBehaviour(Properties properties) {
        this.hasCollision = properties.hasCollision;
        this.fullBlock = properties.fullBlock;
        this.replaceable = properties.replaceable;
        this.air = properties.air;
    }

    /** Water for a waterlogged state, otherwise no fluid; liquids and water plants override. */
    protected FluidState getFluidState(BlockState state) {
        // Minecraft's base class always answers no fluid; this stub reads a waterlogged property
        // itself, so blocks need not override.
        boolean wet = state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED);
        return (wet ? Fluids.WATER : Fluids.EMPTY).defaultFluidState();
    }

    /** Whether the state may stay at {@code pos}; a plain block always may, plants need ground. */
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** A block's physical traits. By default a block is a whole, solid cube. */
    public static class Properties {
        boolean hasCollision = true;
        boolean fullBlock = true;
        boolean replaceable;
        boolean air;

        public static Properties of() {
            return new Properties();
        }

        /** Entities pass through it (and so no face of it is sturdy). */
        public Properties noCollission() {
            hasCollision = false;
            fullBlock = false;
            return this;
        }

        /** Placing a block into it replaces it (air, water, grass...). */
        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties air() {
            air = true;
            return this;
        }

        /** Stand-in: it has collision but its shape is less than a whole cube (stairs, fences...). */
        public Properties notFullBlock() {
            fullBlock = false;
            return this;
        }
    }
}
