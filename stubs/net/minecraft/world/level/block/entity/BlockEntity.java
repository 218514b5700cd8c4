// Stand-in for Minecraft's BlockEntity, written for this project: only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data kept at one block position (sign text, chest items). */
public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    private final BlockState blockState;
    private boolean changed;

    protected BlockEntity(BlockPos pos, BlockState blockState) {
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /** Marks the data as changed since it was placed or loaded. */
    public void setChanged() {
        changed = true;
    }

    /** Writes this entity's own data into {@code tag}; nothing for a plain block entity. */
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /** Reads this entity's own data from {@code tag}; nothing for a plain block entity. */
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /** The entity's data as NBT, without its id or position. */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    /** Replaces the entity's data with what {@code tag} holds. */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }
}
