// Stand-in for Minecraft's BlockEntity, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data kept at one block position (sign text, chest items). */
public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;
    private Level level;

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

    /** Follows a change of the block's state that keeps the block (and so this entity). */
    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** Marks the data as changed, so its chunk gets saved. */
    public void setChanged() {
        // This only flags the chunk; Minecraft also updates comparator neighbours.
        if (level != null) level.blockEntityChanged(worldPosition);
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
        // Data components in the tag are ignored; Minecraft reads them too.
        loadAdditional(tag, registries);
    }
}
