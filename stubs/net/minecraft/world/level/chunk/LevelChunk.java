// Stand-in for Minecraft's LevelChunk, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A fully generated chunk that belongs to a loaded level. */
public class LevelChunk extends ChunkAccess {

    private final Level level;

    /** The finished {@code proto} chunk, now part of {@code level}: it keeps the blocks and block entities. */
    public LevelChunk(Level level, ProtoChunk proto) {
        super(proto);
        this.level = level;
        for (BlockEntity blockEntity : getBlockEntitiesView()) blockEntity.setLevel(level);
    }

    @Override
    protected Level blockEntityLevel() {
        return level;
    }
}
